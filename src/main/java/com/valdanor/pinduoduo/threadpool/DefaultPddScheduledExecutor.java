/*
 * Wraps a ScheduledThreadPoolExecutor that is built lazily, has a fixed size, names its threads
 * after the biz and this executor's name, and lets them exit after keepAliveTime idle seconds.
 * Every scheduling method takes this object's lock, ignores its biz and task-name arguments, and
 * forwards to getOrCreateExecutor. Work meant to run at once is scheduled with zero delay.
 * shutdown() stops and drops the pool, and the next call builds a new one.
 */
package com.valdanor.pinduoduo.threadpool;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DefaultPddScheduledExecutor implements PddScheduledExecutor {
    private ScheduledThreadPoolExecutor executor;
    private final int poolSize;
    private final SubThreadBiz subThreadBiz;
    private final ThreadBiz threadBiz;
    private final String name;
    /**
     * In seconds. It is read only when a pool is built, so changing it later does not affect a
     * pool that already exists.
     */
    long keepAliveTime = 60;

    DefaultPddScheduledExecutor(ThreadBiz biz) {
        // Defaults are 8 threads, no sub-biz and the name "default".
        this(biz, 8);
    }

    DefaultPddScheduledExecutor(ThreadBiz biz, int poolSize) {
        this(biz, poolSize, "default");
    }

    DefaultPddScheduledExecutor(final ThreadBiz biz, final int poolSize, final String name) {
        this(biz, null, poolSize, name);
    }

    DefaultPddScheduledExecutor(final ThreadBiz biz, final SubThreadBiz subThreadBiz, final int poolSize) {
        this(biz, subThreadBiz, poolSize, "default");
    }

    DefaultPddScheduledExecutor(final ThreadBiz threadBiz, final SubThreadBiz subThreadBiz, final int poolSize, final String name) {
        this.poolSize = poolSize;
        this.subThreadBiz = subThreadBiz;
        this.threadBiz = threadBiz;
        this.name = name;
    }

    synchronized ScheduledThreadPoolExecutor getOrCreateExecutor() {
        if (executor == null) {
            // poolSize becomes the fixed core size; a ScheduledThreadPoolExecutor never grows past
            // it.
            executor = new ScheduledThreadPoolExecutor(poolSize, new ThreadFactory() {
                // The counter belongs to each pool, so numbering restarts at 1 once shutdown() has
                // led to a new pool.
                private final AtomicInteger threadCounter = new AtomicInteger(0);

                @Override
                public Thread newThread(@NonNull Runnable runnable) {
                    // For example, a biz whose name() is "Feed", with the default name, gives
                    // threads "Feed#default-1", then "Feed#default-2".
                    return new Thread(runnable, threadBiz.name() + "#" + name + "-" + threadCounter.incrementAndGet());
                }
            });

            // Must come before allowCoreThreadTimeOut, which throws IllegalArgumentException
            // unless the keep-alive is greater than zero.
            executor.setKeepAliveTime(keepAliveTime, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
        }

        return executor;
    }

    @Override
    synchronized public void execute(ThreadBiz threadBiz, String pmTaskName, Runnable command) {
        // A zero-nanosecond delay still goes through the delay queue, and the task runs once a
        // thread is free. An exception is captured in the ScheduledFuture, which is discarded
        // here.
        getOrCreateExecutor().schedule(command, 0, TimeUnit.NANOSECONDS);
    }

    @Override
    synchronized public int getLargestPoolSize() {
        // Returns 0 before first use and after shutdown().
        if (executor == null) {
            return 0;
        }
        return executor.getLargestPoolSize();
    }

    @Override
    public boolean isShutdown() {
        // Not synchronized; the single read of the field makes it return true both before first
        // use and after shutdown().
        ScheduledThreadPoolExecutor executor = this.executor;
        return executor == null || executor.isShutdown();
    }

    @Override
    synchronized public void prestartCoreThreads(int maxPrestartCount) {
        ThreadPoolUtils.prestartCoreThreads(getOrCreateExecutor(), maxPrestartCount);
    }

    @Override
    synchronized public <V> Future<V> scheduleTask(ThreadBiz pmThreadBiz, String pmTaskName, Callable<V> callable,
                                      long delay, @NonNull TimeUnit unit) {
        return getOrCreateExecutor().schedule(callable, delay, unit);
    }

    @Override
    synchronized public ScheduledFuture<?> scheduleTask(ThreadBiz pmThreadBiz, String pmTaskName, Runnable runnable,
                                           long delay, @NonNull TimeUnit unit) {
        return getOrCreateExecutor().schedule(runnable, delay, unit);
    }

    @Override
    synchronized public ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz pmThreadBiz, String pmTaskName,
                                                     Runnable runnable, long initialDelay, long delay,
                                                     @NonNull TimeUnit unit) {
        // Each run starts delay after the previous one finishes, and a run that throws cancels all
        // later runs.
        return getOrCreateExecutor().scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    /**
     * Synchronized, like the getter; the next call builds a fresh executor.
     */
    @Override
    synchronized public void shutdown() {
        ScheduledThreadPoolExecutor executor = this.executor;
        if (executor != null) {
            executor.shutdown();
        }
        this.executor = null;
    }

    @Override
    synchronized public Future<?> submit(ThreadBiz pmThreadBiz, String pmTaskName, Runnable runnable) {
        // Takes the same zero-delay path as execute but returns the future.
        return getOrCreateExecutor().schedule(runnable, 0, TimeUnit.NANOSECONDS);
    }

    @Override
    synchronized public <V> Future<V> submit(ThreadBiz pmThreadBiz, String pmTaskName, Callable<V> callable) {
        // Goes through submit, which ScheduledThreadPoolExecutor also schedules with zero delay.
        return getOrCreateExecutor().submit(callable);
    }

}
