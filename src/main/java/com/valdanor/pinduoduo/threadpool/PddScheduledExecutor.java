/*
 * Extends PddExecutor with delayed and repeated scheduling, where each call is tagged with a
 * ThreadBiz and a name.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface PddScheduledExecutor extends PddExecutor {

    /**
     * The Runnable overload returns a ScheduledFuture, but the Callable overload below returns
     * only a plain Future.
     */
    ScheduledFuture<?> scheduleTask(ThreadBiz threadBiz, String name, Runnable command, long delay, TimeUnit unit);

    <V> Future<V> scheduleTask(ThreadBiz threadBiz, String name, Callable<V> call, long delay, TimeUnit unit);

    ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz threadBiz, final String name, Runnable command, long initialDelay,
                                              long delay, TimeUnit unit);


}
