/*
 * Static helpers that log a task name and hand jobs to an executor. The executor comes from the
 * InternalMeco delegate's thread provider or, when that provider gives null, from a shared
 * default.
 */
package meco.core;

import com.android.meco.core.provider.DefaultExecutor;
import com.android.meco.core.provider.MecoExecutor;

import meco.logger.MLog;

public class MecoThreads {
    public static void execSingleScheduled(Runnable job, String task, long delay) {
        MLog.i("Meco.MecoThreadFactory", "execBySingleScheduledExecutor, taskName: %s", task);
        getExecutor().scheduleOnSingleThread(job, task, delay);
    }

    public static void execScheduled(Runnable job, String task, long delay) {
        MLog.i("Meco.MecoThreadFactory", "execByScheduledExecutor, taskName: %s", task);
        getExecutor().scheduleOnScheduledThread(job, task, delay);
    }

    public static void execOnUi(String task, Runnable job, long delay) {
        MLog.i("Meco.MecoThreadFactory", "execUITask, taskName: %s", task);
        getExecutor().postUiTaskDelayed(task, job, delay);
    }

    public static MecoExecutor getExecutor() {
        // Requires InternalMeco to have a delegate; calling this before init3 or setDelegate fails
        // here with a NullPointerException.
        MecoExecutor executor = InternalMeco.getInstance().getDelegate().getThreadDelegate().getExecutorProvider();
        if (executor != null) {
            return executor;
        }
        return DefaultExecutor.getInstance();
    }
}
