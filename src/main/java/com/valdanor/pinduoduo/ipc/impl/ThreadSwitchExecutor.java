/*
 * Supplies the invoker's posters and executors from the app thread pool: one lazily created worker
 * poster shared by all callers, a new main-handler poster on each request, and post executors that
 * run actions as non-blocking bind-service tasks. Each post-executor action is timed from
 * submission until it starts running, and that delay is reported after the action finishes.
 */
package com.valdanor.pinduoduo.ipc.impl;

import android.os.SystemClock;

import com.valdanor.pinduoduo.metrics.report.event.ReportBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class ThreadSwitchExecutor implements cc.dorteza.ipcinvoker.executor.ExecutorProvider {

    volatile cc.dorteza.ipcinvoker.threading.RunnablePoster workerProcessor;

    public ThreadSwitchExecutor() {
    }

    @Override
    public cc.dorteza.ipcinvoker.threading.RunnablePoster getDefaultPoster() {
        // Double-checked locking on the volatile field means only one worker poster is created,
        // even when the first calls happen concurrently.
        if (workerProcessor == null) {
            synchronized (this) {
                if (workerProcessor == null) {
                    workerProcessor = new HandlerExecutor(
                            "IPCInvoker#Worker",
                            ThreadPool.getInstance().newWorkerHandler(ThreadBiz.BS, true)
                    );
                }
            }
        }
        return workerProcessor;
    }

    @Override
    public cc.dorteza.ipcinvoker.threading.RunnablePoster getAlternatePoster() {
        // Not cached: each call builds a new HandlerExecutor.
        return new HandlerExecutor(
                "IPCInvoker#Main",
                ThreadPool.getInstance().newMainHandler(ThreadBiz.BS)
        );
    }

    @Override
    public cc.dorteza.ipcinvoker.executor.ExecutorProvider.PostExecutor createPostExecutor(String tag) {
        return action -> postNonBlock(tag, action);
    }

    private static boolean postNonBlock(final String tag, final Runnable action) {
        final long start = SystemClock.elapsedRealtime();
        ThreadPool.getInstance().runNonBlockTask(
                SubThreadBiz.IPCInvokerBindService,
                tag,
                () -> runWithTiming(start, action),
                true
        );
        // Always reports success, whatever happens inside runNonBlockTask.
        return true;
    }

    private static void runWithTiming(long start, Runnable action) {
        // time spent waiting before the task got a thread
        long costTime = SystemClock.elapsedRealtime() - start;
        action.run();

        // The delay is reported only after action.run() returns, so an action that throws is not
        // reported.
        ReportBuilder.reportAsync(10679L, builder -> reportThreadSwitch(costTime, builder));
    }

    private static void reportThreadSwitch(long costTime, ReportBuilder builder) {
        builder.putTag("moduleId", "threadSwitchingTime")
                .putTag("subType", "bindService")
                .putTag("isForeground", cc.dorteza.ipcinvoker.util.AppStatusUtils.isAppForeground() ? "1" : "0")
                .putTag("exp", "")
                .putNumber("costTime", costTime)
                .report();
    }
}
