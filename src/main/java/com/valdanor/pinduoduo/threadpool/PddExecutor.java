/*
 * Declares task submission and execution, each tagged with a ThreadBiz and a name, plus deprecated
 * pool-control methods for prestarting threads, largest pool size and shutdown.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface PddExecutor {

    Future<?> submit(ThreadBiz threadBiz, String name, Runnable task);

    <V> Future<V> submit(ThreadBiz threadBiz, String name, Callable<V> call);

    void execute(ThreadBiz threadBiz, String name, Runnable command);

    @Deprecated
    void prestartCoreThreads(int count);

    @Deprecated
    int getLargestPoolSize();

    @Deprecated
    void shutdown();

    @Deprecated
    boolean isShutdown();

}
