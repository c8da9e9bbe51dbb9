/*
 * Process-wide queue that runs printer work on one named thread pool. Callers post Runnables, and
 * each is wrapped so that an Exception it throws is logged as a JSON report instead of reaching
 * the pool. The report includes the queue's own counters from getStats. The single instance is
 * created lazily the first time getInstance is called.
 */
package com.valdanor.station.printer.task;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.util.NamedThreadPoolExecutor;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 打印异步任务序列
 */
public class PrinterTaskQueue {

    private final ThreadPoolExecutor executor;

    private PrinterTaskQueue() {
        executor = new NamedThreadPoolExecutor(1, 1, 256, 60, "printer_manager");
    }

    public static PrinterTaskQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Null tasks are ignored silently rather than rejected.
     */
    public void post(Runnable task) {
        if (task != null) {
            executor.execute(new ExceptionReportingTask(task));
        }
    }

    /**
     * Reads the executor's task, active and completed counts plus its toString. The result is used
     * in crash reports to show how backed up the queue was.
     */
    public String getStats() {
        return "getTaskCount " + executor.getTaskCount() + "getActiveCount " + executor.getActiveCount() + "getCompletedTaskCount " + executor.getCompletedTaskCount() + "threadPool " + executor.toString();
    }

    /**
     * Holder class initialisation creates the single instance once, on the first getInstance call,
     * without explicit locking.
     */
    private static class InstanceHolder {
        private static final PrinterTaskQueue INSTANCE = new PrinterTaskQueue();
    }

    private static class ExceptionReportingTask implements Runnable {
        private final Runnable task;

        public ExceptionReportingTask(Runnable task) {
            this.task = task;
        }

        /**
         * Only Exception is caught; Errors still reach the pool. A caught failure is logged but
         * not rethrown, so the posting code is never told the task failed.
         */
        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception e) {
                HashMap<String, String> exception_map = new HashMap<>();
                NullSafeOps.safeMapPut(exception_map, "exception_name", e.getClass().getName());
                NullSafeOps.safeMapPut(exception_map, "exception_message", Log.getStackTraceString(e));
                NullSafeOps.safeMapPut(exception_map, "user_id", AppSession.getInstance().getUserInfo().getUid());
                NullSafeOps.safeMapPut(exception_map, "task_queue", PrinterTaskQueue.getInstance().getStats());
                PLog.e("PrinterTaskQueue", JSONFormatUtils.toJson(exception_map));
            }
        }
    }
}
