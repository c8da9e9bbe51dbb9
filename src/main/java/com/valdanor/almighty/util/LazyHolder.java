/*
 * Creates the value on the first get under a lock with a volatile double check; a null from create
 * isn't cached, so create runs again on the next get.
 */
package com.valdanor.almighty.util;

public abstract class LazyHolder<T> {

    private volatile T value;

    protected abstract T create();

    public final T get() {
        T localVal = value;
        if (localVal == null) {
            synchronized (this) {
                localVal = value;
                if (localVal == null) {
                    value = localVal = create();
                }
            }
        }

        return localVal;
    }

}
