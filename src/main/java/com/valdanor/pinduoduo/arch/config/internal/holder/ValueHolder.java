/*
 * Base for the holders: a mutable value and an atomic changed flag.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ValueHolder<T> {
    protected T value;
    private final AtomicBoolean changed = new AtomicBoolean(false);

    public ValueHolder(T v) {
        this.value = v;
    }

    /**
     * Compare-and-set from !v to v leaves the flag equal to v either way; when it already equals
     * v, nothing is written.
     */
    public void setChanged(boolean v) {
        this.changed.compareAndSet(!v, v);
    }

    public boolean isChanged() {
        return this.changed.get();
    }
}
