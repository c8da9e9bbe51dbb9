/*
 * Bounded LIFO pool: subclasses supply create and reset. obtain reuses the most recently recycled
 * item or builds a new one, and recycle resets the item, then keeps up to 100 items.
 */
package com.valdanor.pinduoduo.basekit.message.b;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

/**
 * 回收池
 *
 */
public abstract class ObjectPool<T> {


    public abstract T create();

    public abstract void reset(T item);


    private final List<T> items = new ArrayList<>();

    public T obtain() {
        synchronized (items) {
            int size = NullSafeOps.safeListSize(items);
            if (size > 0) {
                return items.remove(size - 1);
            }
        }
        // Creation runs outside the lock, so a slow constructor doesn't block other threads.
        return create();
    }

    public void recycle(T item) {
        reset(item);
        synchronized (items) {
            int size = NullSafeOps.safeListSize(items);
            if (size < 100) {
                items.add(item);
            }
        }
    }
}
