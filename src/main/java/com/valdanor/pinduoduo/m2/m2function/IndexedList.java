/*
 * Integer-indexed store that grows on demand; unset or out-of-range slots read back as null.
 */
package com.valdanor.pinduoduo.m2.m2function;

import java.util.Arrays;

public class IndexedList<E> {
    private Object[] items = new Object[20];
    private int size = 20;

    public void put(int i, E e) {
        if (i >= size) {
            // Grows to double or to just fit i, whichever is larger: put(50) from 20 gives max(40,
            // 51) = 51.
            size = Math.max(size * 2, i + 1);
            items = Arrays.copyOf(items, size);
        }
        items[i] = e;
    }

    public E get(int i) {
        if (i >= size) {
            return null;
        }
        return (E) items[i];
    }
}
