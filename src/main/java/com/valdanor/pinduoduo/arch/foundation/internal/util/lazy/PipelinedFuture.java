/*
 * Builds a lazily cached value whose create blocks until complete supplies an input. complete runs
 * that input through two functions, first and then second, stores the output and opens the latch.
 * Because LazySupplier keeps the first non-null create result, get waits once and then returns the
 * cached value.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.lazy;

import com.valdanor.pinduoduo.arch.foundation.function.SafeFunction;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class PipelinedFuture<T> extends LazySupplier<T> {
    private final CountDownLatch latch = new CountDownLatch(1);

    private T result;
    private ComposedFunction<T> pipeline;

    public PipelinedFuture(SafeFunction<T, T> first, SafeFunction<T, T> second) {
        pipeline = new ComposedFunction<>(first, second);
    }

    @Override
    public T create() {
        // An interrupt is ignored and the wait resumes; the method returns only after complete has
        // released the latch.
        while (true) {
            try {
                latch.await();
                return result;
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void complete(T r) {
        // A null input is rejected before the pipeline runs, so the latch stays closed.
        Objects.requireNonNull(r);
        result = pipeline.apply(r);
        // The composed functions are released after their single use.
        pipeline = null;
        latch.countDown();
    }

    public static class ComposedFunction<T> implements SafeFunction<T, T> {
        private final SafeFunction<T, T> first;
        private SafeFunction<T, T> second;

        ComposedFunction(SafeFunction<T, T> first, SafeFunction<T, T> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public T apply(T t) {
            // For example, with first = x+1 and second = x*2, an input of 3 gives (3+1)*2 = 8.
            return second.apply(first.apply(t));
        }
    }
}
