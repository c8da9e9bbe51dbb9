/*
 * Keeps up to four released String arrays of one fixed length as a stack and hands them out before
 * allocating new ones.
 */
package xmg.mobilebase.lego.utils;

/**
 * Array pool for String arrays grouped by specific length.
 */
public class StringArrayPool {
    private final String[][] pool;
    private final int arrayLength;
    private int count;

    public StringArrayPool(int arrayLength) {
        this.pool = new String[4][];
        this.arrayLength = arrayLength;
        // A count of 4 means empty, so a fresh pool allocates until arrays are released.
        this.count = 4;
    }

    public String[] acquire() {
        if (count >= 4) {
            return new String[arrayLength];
        }
        return pool[count++];
    }

    public void release(String[] array) {
        // Arrays of another length, and releases past four, are dropped. For example, one release
        // sets count to 3 and stores the array at pool[3].
        if (count > 0 && array.length == this.arrayLength) {
            pool[--count] = array;
        }
    }
}
