/*
 * Sends upload work to executors taken from the shared ThreadPool and keeps a lock-guarded counter
 * that lets at most two callers hold a slot at once. The instance is a lazy singleton, and init
 * must run before executeUploadTask.
 */
package com.valdanor.pinduoduo.common.upload.galerie;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class GalerieThreadManager {
    private static final String TAG = "Galerie.Upload.GalerieThreadManager";
    private PddExecutor pddExecutor;
    private SmartExecutor smartExecutor;
    private int runningCount = 0;
    private final Object lock = new Object();

    public static GalerieThreadManager getInstance() {
        return ThreadManagerHolder.instance;
    }

    /**
     * Until this runs, both executors are null and executeUploadTask throws NullPointerException.
     */
    public void init() {
        pddExecutor = ThreadPool.getInstance().obtainSubExecutor(SubThreadBiz.GalerieUpload);
        smartExecutor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.GalerieUpload);
        Logger.i(TAG, "GalerieThreadManager init");
    }

    /**
     * The flag is read on every call: when it is on, the task goes to pddExecutor as
     * ThreadBiz.Network; when it is off, it goes to smartExecutor under name.
     */
    public void executeUploadTask(String name, Runnable runnable) {
        if (GalerieUploadConfig.getInstance().isAbEnableSingleThreadpool()) {
            pddExecutor.execute(ThreadBiz.Network, "GalerieThreadManager#executeUploadTask", runnable);
        } else {
            smartExecutor.execute(name, runnable);
        }
    }

    public void executeParallelPartTask(Runnable runnable) {
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.GaleriePartTask,
                "GalerieThreadManager#executeParallelPartTask", runnable);
    }

    /**
     * Starting from zero, two calls return true and raise the count to 2, and a third call returns
     * false until releaseSlot runs.
     */
    public boolean tryAcquireSlot() {
        synchronized (lock) {
            if (runningCount < 2) {
                runningCount++;
                return true;
            }
        }

        return false;
    }

    /**
     * This has no lower bound, so call it exactly once per tryAcquireSlot that returned true.
     */
    public void releaseSlot() {
        synchronized (lock) {
            runningCount--;
        }
    }

    private static class ThreadManagerHolder {
        private static final GalerieThreadManager instance = new GalerieThreadManager();
    }
}
