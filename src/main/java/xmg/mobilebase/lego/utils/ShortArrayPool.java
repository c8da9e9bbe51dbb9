/*
 * Keeps up to eight released short arrays of one fixed length as a stack and hands them out before
 * allocating new ones.
 */
package xmg.mobilebase.lego.utils;

/**
 * Array pool for short arrays grouped by specific length.
 */
public class ShortArrayPool {
    private final short[][] pool;
    private final int arrayLength;
    private int count;

    public ShortArrayPool(int arrayLength) {
        this.pool = new short[8][];
        this.arrayLength = arrayLength;
        // A count of 8 means empty, so a fresh pool allocates until arrays are released.
        this.count = 8;
    }

    public short[] acquire() {
        if (count >= 8) {
            return new short[arrayLength];
        }
        return pool[count++];
    }

    public void release(short[] array) {
        // Arrays of another length, and releases past eight, are dropped; release reads
        // array.length, so the array must be non-null.
        if (count > 0 && array.length == this.arrayLength) {
            pool[--count] = array;
        }
    }
}
