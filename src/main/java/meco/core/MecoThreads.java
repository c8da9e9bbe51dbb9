package meco.core;

import com.android.sdk.common.task.DefaultExecutor;
import com.android.sdk.common.task.TaskExecutor;

import meco.logger.MLog;

public class MecoThreads {
    public static void execSingleScheduled(Runnable job, String task, long delay) {
        MLog.i("Meco.MecoThreadFactory", "execBySingleScheduledExecutor, taskName: %s", task);
        getExecutor().execBySingleScheduledExecutor(job, task, delay);
    }

    public static void execScheduled(Runnable job, String task, long delay) {
        MLog.i("Meco.MecoThreadFactory", "execByScheduledExecutor, taskName: %s", task);
        getExecutor().execByScheduledExecutor(job, task, delay);
    }

    public static void execOnUi(String task, Runnable job, long delay) {
        MLog.i("Meco.MecoThreadFactory", "execUITask, taskName: %s", task);
        getExecutor().execUITask(task, job, delay);
    }

    public static TaskExecutor getExecutor() {
        // Throws NullPointerException if InternalMeco has no delegate yet; only a null executor
        // falls back to the default.
        TaskExecutor executor = InternalMeco.getInstance().getDelegate().getThreadDelegate().getExecutor();
        if (executor != null) {
            return executor;
        }
        return DefaultExecutor.getInstance();
    }
}
