/*
 * Runs a Callable on whichever thread calls run, and lets other threads block in get until that
 * thread publishes a non-null result. The single-count CountDownLatch is the only handoff between
 * the two sides. onResult is a hook that subclasses receive after waiters are released.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util.lazy;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class BlockingFuture<T> implements Supplier<T>, Runnable {
    private final CountDownLatch latch = new CountDownLatch(1);

    private T result;
    private Callable<T> callable;

    public BlockingFuture(Callable<T> callable) {
        this.callable = callable;
    }

    protected void onResult(T t) {

    }

    @Override
    public T get() {
        // An interrupt is swallowed and the await restarts, so get returns only after the latch
        // has opened.
        while (true) {
            try {
                latch.await();
                return result;
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void run() {
        try {
            result = callable.call();
            // result is assigned before countDown, so any thread that gets past await reads the
            // stored value.
            if (result != null) {
                // The callable is dropped once it has produced a result, so no reference to it
                // outlives the computation.
                callable = null;
                latch.countDown();
                onResult(result);
            } else {
                throw new NullPointerException("callable return's null: " + callable.toString());
            }
        } catch (Exception ignored) {
        }
    }
}
