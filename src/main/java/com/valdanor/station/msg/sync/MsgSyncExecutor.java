/*
 * Funnels message sync work into one shared executor. The holder-class idiom builds it on the
 * first getInstance call, and the JVM's class initialization makes that creation thread-safe. post
 * drops null tasks and wraps the rest in SyncTask before queueing them.
 */
package com.valdanor.station.msg.sync;

import com.valdanor.station.util.NamedThreadPoolExecutor;

import java.util.concurrent.ThreadPoolExecutor;

public class MsgSyncExecutor {
    private final ThreadPoolExecutor executor;

    private static class InstanceHolder {
        private static final MsgSyncExecutor INSTANCE = new MsgSyncExecutor();
    }

    private MsgSyncExecutor() {
        executor = new NamedThreadPoolExecutor(1, 1, 256, 60, "msg_sync");
    }

    public static MsgSyncExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void post(Runnable task) {
        if (task != null) {
            executor.execute(new SyncTask(task));
        }
    }

    private static class SyncTask implements Runnable {
        private final Runnable runnable;

        public SyncTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }
    }
}
