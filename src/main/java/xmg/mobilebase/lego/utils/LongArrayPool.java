/*
 * Keeps up to eight released long arrays of one fixed length as a stack and hands them out before
 * allocating new ones.
 */
package xmg.mobilebase.lego.utils;

/**
 * Array pool for long arrays grouped by specific length.
 */
public class LongArrayPool {
    private final long[][] pool;
    private final int arrayLength;
    /**
     * Index of the next pooled array; 8 means empty, so a fresh pool allocates until arrays are
     * released.
     */
    private int count;

    public LongArrayPool(int arrayLength) {
        this.pool = new long[8][];
        this.arrayLength = arrayLength;
        this.count = 8;
    }

    public long[] acquire() {
        if (count >= 8) {
            return new long[arrayLength];
        }
        return pool[count++];
    }

    public void release(long[] array) {
        // Arrays of another length, and releases past eight, are dropped. For example, after two
        // releases count is 6 and the next acquire returns pool[6].
        if (count > 0 && array.length == this.arrayLength) {
            pool[--count] = array;
        }
    }
}
