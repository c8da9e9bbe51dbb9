/*
 * Declares a tag-keyed executor with a queue of waiting tasks that can be inspected, counted or
 * cancelled. It can also be paused and resumed, and accepts an ExecuteCallback with before and
 * after hooks.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface SmartExecutor {

    Future<?> submit(String tag, Runnable task);

    <V> Future<V> submit(String tag, Callable<V> task);

    void execute(String tag, Runnable task);

    void cancelWaitingTasks();

    Queue<Runnable> getWaitingTasks();

    int getWaitingCounts();

    void setExecuteCallback(ExecuteCallback callback);

    void pause();

    void resume();

    interface ExecuteCallback {
        void beforeExecute(Object task);

        void afterExecute(Object task);
    }
}
