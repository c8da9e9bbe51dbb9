/*
 * Pairs an integer index with a value in public mutable fields.
 */
package com.valdanor.video_record_core.base.data;

public class IndexedValue<T> {
    public int index;
    public T value;

    public IndexedValue(int index, T value) {
        this.index = index;
        this.value = value;
    }
}
