/*
 * Pools VM values, hash maps and small arrays for reuse, each as a stack indexed from the top of a
 * fixed array. Values, maps and lists start partly filled in their upper slots. Arrays shorter
 * than 16 are kept in per-length pools created on first use. recycleAll frees and drops everything
 * pooled; after that, obtain calls allocate new objects until items are recycled again. Three
 * one-slot holders are kept as well.
 */
package xmg.mobilebase.lego.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Multi-type object pool for VMTValue, Map, List and primitive arrays.
 */
public class ObjectPool {
    /**
     * Slots from valueIndex up to 1023 hold pooled values, and valueIndex 1024 means none are
     * left; maps and lists follow the same scheme with tops of 32 and 16.
     */
    private final VMTValue[] values;
    private final Map<?, ?>[] maps;
    private final List<?>[] lists;
    private final LongArrayPool[] longArrayPools;
    private final ShortArrayPool[] shortArrayPools;
    private final StringArrayPool[] stringArrayPools;
    private int valueIndex;
    private int mapIndex;
    private int listIndex;

    public ObjectPool() {
        this.values = new VMTValue[1024];
        this.maps = new Map<?, ?>[32];
        this.lists = new List<?>[16];
        this.longArrayPools = new LongArrayPool[16];
        this.shortArrayPools = new ShortArrayPool[16];
        this.stringArrayPools = new StringArrayPool[16];

        // 64 values (slots 960..1023), 8 maps (24..31) and 4 lists (12..15) are preallocated.
        valueIndex = 960;
        for (int i = valueIndex; i < 1024; i++) {
            values[i] = new VMTValue();
        }

        mapIndex = 24;
        for (int i = mapIndex; i < 32; i++) {
            maps[i] = new HashMap<>();
        }

        listIndex = 12;
        for (int i = listIndex; i < 16; i++) {
            lists[i] = new ArrayList<>();
        }
    }

    /**
     * Each pooled value is freed with the given VM state before its slot is nulled, and maps and
     * lists are cleared. The per-length array pools are dropped whole, so arrays held in them are
     * not handed out again.
     */
    public void recycleAll(VMState vmState) {
        for (int i = valueIndex; i < 1024; i++) {
            if (values[i] != null) {
                values[i].free(vmState);
                values[i] = null;
            }
        }
        valueIndex = 1024;

        for (int i = mapIndex; i < 32; i++) {
            if (maps[i] != null) {
                maps[i].clear();
                maps[i] = null;
            }
        }
        mapIndex = 32;

        for (int i = listIndex; i < 16; i++) {
            if (lists[i] != null) {
                lists[i].clear();
                lists[i] = null;
            }
        }
        listIndex = 16;

        for (int i = 0; i < 16; i++) {
            longArrayPools[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            shortArrayPools[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            stringArrayPools[i] = null;
        }
    }

    public VMTValue obtainValue() {
        // Once all pooled values are out, a new VMTValue is allocated.
        return valueIndex >= 1024 ? new VMTValue() : values[valueIndex++];
    }

    /**
     * The value is stored as is, neither freed nor reset; once all 1024 slots are filled, extra
     * values are not kept.
     */
    public void recycleValue(VMTValue value) {
        if (valueIndex > 0) {
            values[--valueIndex] = value;
        }
    }

    /**
     * The pooled maps are handed out under the key/value types each caller fills them with.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> obtainMap() {
        return mapIndex >= 32 ? new HashMap<>() : (Map<K, V>) maps[mapIndex++];
    }

    public void recycleMap(Map<?, ?> map) {
        if (mapIndex > 0) {
            // Cleared on return, so obtainMap hands out an empty map.
            map.clear();
            maps[--mapIndex] = map;
        }
    }

    /**
     * Lengths 0 to 15 each use their own pool; for example, length 3 uses longArrayPools[3].
     * Length 16 and above is always newly allocated.
     */
    public long[] obtainLongArray(int length) {
        if (length >= 16) {
            return new long[length];
        }
        LongArrayPool pool = longArrayPools[length];
        if (pool == null) {
            pool = new LongArrayPool(length);
            longArrayPools[length] = pool;
        }
        return pool.acquire();
    }

    /**
     * Arrays of length 16 or more, or of a length whose pool obtainLongArray has not yet created,
     * are not kept.
     */
    public void recycleLongArray(long[] array) {
        int length = array.length;
        if (length >= 16) {
            return;
        }
        LongArrayPool pool = longArrayPools[length];
        if (pool != null) {
            pool.release(array);
        }
    }

    public short[] obtainShortArray(int length) {
        if (length >= 16) {
            return new short[length];
        }
        ShortArrayPool pool = shortArrayPools[length];
        if (pool == null) {
            pool = new ShortArrayPool(length);
            shortArrayPools[length] = pool;
        }
        return pool.acquire();
    }

    /**
     * Same rules as recycleLongArray, for short arrays.
     */
    public void recycleShortArray(short[] array) {
        int length = array.length;
        if (length >= 16) {
            return;
        }
        ShortArrayPool pool = shortArrayPools[length];
        if (pool != null) {
            pool.release(array);
        }
    }

    public String[] obtainStringArray(int length) {
        if (length >= 16) {
            return new String[length];
        }
        StringArrayPool pool = stringArrayPools[length];
        if (pool == null) {
            pool = new StringArrayPool(length);
            stringArrayPools[length] = pool;
        }
        return pool.acquire();
    }

    /**
     * Same rules as recycleLongArray; StringArrayPool keeps at most four arrays per length.
     */
    public void recycleStringArray(String[] array) {
        int length = array.length;
        if (length >= 16) {
            return;
        }
        StringArrayPool pool = stringArrayPools[length];
        if (pool != null) {
            pool.release(array);
        }
    }

    /**
     * Each holder getter returns the same one-slot array every time, so all callers share it.
     */
    private final String[][] stringArrayHolder = new String[1][];

    private final long[][] longArrayHolder = new long[1][];

    public String[][] getStringArrayHolder() {
        return stringArrayHolder;
    }

    public long[][] getLongArrayHolder() {
        return longArrayHolder;
    }

    private final short[][] shortArrayHolder = new short[1][];

    public short[][] getShortArrayHolder() {
        return shortArrayHolder;
    }

}
