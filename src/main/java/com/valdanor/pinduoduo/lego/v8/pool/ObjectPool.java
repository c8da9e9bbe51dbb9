/*
 * A fixed-capacity FIFO pool kept as a ring buffer. release writes at tail and acquire reads at
 * head, both indices wrap through nextIndex, and an atomic count tracks how many slots are filled.
 */
package com.valdanor.pinduoduo.lego.v8.pool;

import java.util.concurrent.atomic.AtomicInteger;

public class ObjectPool<T> {
    // implementation of a ring buffer
    private Object[] items;
    private int capacity;
    private int lowWatermark;
    private int head, tail;

    private AtomicInteger count;

    private int nextIndex(int index) {
        int next = index + 1;
        return next < capacity ? next : 0;
    }

    public void release(T item) {
        synchronized (items) {
            // When the pool is full, the released item is dropped rather than overwriting the
            // oldest one.
            if (count.get() < capacity) {
                this.items[this.tail] = item;
                this.tail = this.nextIndex(this.tail);
                this.count.incrementAndGet();
            }
        }
    }

    public T acquire() {
        if (count.get() > 0) {
            T item = (T) items[head];
            // Clearing the slot stops the pool from holding a reference to an item it has already
            // handed out.
            items[head] = null;
            this.head = this.nextIndex(this.head);
            this.count.decrementAndGet();
            return item;
        } else {
            return null;
        }
    }

    public int size() {
        return count.get();
    }

    /**
     * The check is inclusive: with lowWatermark 3, a pool holding 3 items counts as low.
     */
    public boolean isLow() {
        return size() <= lowWatermark;
    }

    public int remaining() {
        return capacity - size();
    }
}
