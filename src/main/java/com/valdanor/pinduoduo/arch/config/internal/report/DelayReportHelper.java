/*
 * Queues runnables from any thread and runs them in batches on a periodic background task.
 * addRunnable appends to a shared list under that list's lock. report schedules the task, which
 * swaps the queued items out under the same lock and then runs them outside it, so work added
 * during a batch waits for the next tick. The period comes from remote config, read when report is
 * called.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DelayReportHelper {
    private static final String TAG = "Apollo.DelayReportHelper";

    /**
     * Shared by producers and the periodic task. Every add and every drain synchronizes on this
     * list itself.
     */
    private static final List<Runnable> delayRunnableList = new LinkedList<>();

    public static void addRunnable(Runnable runnable) {
        // Null is dropped here, so the batch loop never calls run on a null entry.
        if (runnable == null) {
            return;
        }
        synchronized (delayRunnableList) {
            delayRunnableList.add(runnable);
        }
    }

    public static void report() {
       // Nothing queued runs until this has been called, and each call schedules another periodic
       // task.
       doReport();
    }

    private static void doReport() {
        long reportInterval = getReportInterval();
        // The first run comes after 1000L and later runs every reportInterval. The interval is
        // read once before scheduling, so a later config change does not alter a task that is
        // already scheduled.
        ThreadPool.getInstance().periodTask(ThreadBiz.BS, "RemoteConfig#delayUpdateReadRecord", new Runnable() {
            @Override
            public void run() {
                if (delayRunnableList.isEmpty()) {
                    return;
                }
                Logger.info(TAG, "report mmkv read record task size is %s",
                        SafeCalls.size(delayRunnableList));

                // Runnables execute on a drained copy without holding the lock, so producers on
                // other threads are not held up while a batch runs.
                Iterator<Runnable> iterator = SafeCalls.iterator(collectRunnable());

                while (iterator.hasNext()) {
                    Runnable runnable = iterator.next();
                    runnable.run();
                }
            }
        }, 1000L, reportInterval);
    }

    private static List<Runnable> collectRunnable() {
        List<Runnable> result;
        synchronized (delayRunnableList) {
            // Copying and clearing inside one lock means no item is run twice or lost between the
            // two steps.
            result = new ArrayList<>(delayRunnableList);
            delayRunnableList.clear();
            return result;
        }
    }

    private static long getReportInterval() {
        // A value that cannot be parsed, such as "10s", makes parseLong throw. The exception is
        // logged and the result falls back to 10000L, the same as the default string.
        String intervalStr = RemoteConfig.getInstance().getStringOrDefault("config.report_mmkv_read_record_interval", "10000");
        try {
            return Long.parseLong(intervalStr);
        } catch (Exception e) {
            Logger.error(TAG, "parse long exception");
        }
        return 10000L;
    }
}
