/*
 * Small factories for Supplier and SafeFunction values: a shared identity function, a supplier
 * that returns a fixed object, and memoize, which wraps a source in a LazySupplier subclass whose
 * create step uses the source once.
 */
package com.valdanor.pinduoduo.arch.foundation.functional;

import com.valdanor.pinduoduo.arch.foundation.function.SafeFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.lazy.LazySupplier;

public class Lazies {
    /**
     * Declared raw, so one instance serves every type parameter through the unchecked return in
     * identity().
     */
    private static final SafeFunction IDENTITY = obj -> obj;

    private static <T> T unwrap(T obj) {
        return obj;
    }

    @SuppressWarnings("unused")
    public static <T> SafeFunction<T, T> identity() {
        return IDENTITY;
    }

    public static <T> Supplier<T> memoize(final Supplier<T> source) {
        return new OnceSupplier<>(source);
    }

    public static <T> Supplier<T> of(final T obj) {
         return () -> unwrap(obj);
    }

    private static class OnceSupplier<T> extends LazySupplier<T> {
        private Supplier<T> supplier;

        public OnceSupplier(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        @Override
        protected T create() {
            Supplier<T> local = supplier;
            // Clearing the field before calling drops the source and whatever it captured; a
            // second create call would return null instead of calling the source again.
            supplier = null;
            return local != null ? local.get() : null;
        }
    }
}
