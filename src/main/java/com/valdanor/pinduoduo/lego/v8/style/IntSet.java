/*
 * Set of ints from 0 to limit-1 that keeps a bitmap for constant-time membership and an
 * insertion-ordered list for iteration. add updates both structures and drops the cached array,
 * and toArray rebuilds that cache only after a change.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import java.util.Arrays;

public class IntSet {
    private final int limit;
    final int[] bits;
    private int[] elements;
    private int[] cachedArray;
    private int count;

    /**
     * Entry i equals 1 << i, and Integer.MIN_VALUE is 1 << 31. Key 37 uses word 37 / 32 = 1 and
     * entry 37 & 31 = 5, whose value is 32.
     */
    private static final int[] MASKS_32 = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456, 536870912, 1073741824, Integer.MIN_VALUE};

    public IntSet(int limit) {
        this.elements = new int[32];
        this.cachedArray = null;
        this.count = 0;
        this.limit = limit;
        // limit / 32 + 1 words always cover bit limit-1, with one spare word when limit is a
        // multiple of 32.
        this.bits = new int[limit / 32 + 1];
    }

    public void add(int key) {
        // Negative keys and keys at or above limit are dropped without error, and the contains
        // check drops duplicates, so count only grows for new in-range keys.
        if (key < this.limit && key >= 0) {
            if (!contains(key)) {
                this.bits[key / 32] = this.bits[key / 32] | MASKS_32[key & 31];
                if (this.count >= this.elements.length) {
                    // count is at least the starting 32 whenever growth happens, so capacity
                    // doubles as 32, 64, 128.
                    this.elements = Arrays.copyOf(this.elements, this.count * 2);
                }
                int[] iArr = this.elements;
                int i = this.count;
                this.count = i + 1;
                iArr[i] = key;
                this.cachedArray = null;
            }
        }
    }

    public void addAll(IntSet other) {
        int[] items = other.toArray();
        for (int i : items) {
            add(i);
        }
    }

    public boolean contains(int key) {
        if (key >= this.limit || key < 0 || (MASKS_32[key & 31] & this.bits[key / 32]) == 0) {
            return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    /**
     * Repeated calls return the same array instance until the next successful add. Callers share
     * it, so writing into it changes what later callers see.
     */
    public int[] toArray() {
        int[] res = this.cachedArray;
        if (res != null) {
            return res;
        }
        res = Arrays.copyOfRange(this.elements, 0, this.count);
        this.cachedArray = res;
        return res;
    }
}
