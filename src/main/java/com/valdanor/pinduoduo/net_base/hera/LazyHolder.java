/*
 * Builds a value once through the subclass's create method using double-checked locking; if create
 * returns null, the next get runs create again.
 */
package com.valdanor.pinduoduo.net_base.hera;

public abstract class LazyHolder<T> {
    private final Object lock = new Object();
    public volatile T value;

    protected abstract T create();

    public final T get() {
        if (value == null) {
            synchronized (lock) {
                if (value == null) {
                    value = create();
                }
            }
        }
        return value;
    }
}
