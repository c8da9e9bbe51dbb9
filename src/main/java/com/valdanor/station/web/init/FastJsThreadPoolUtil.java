/*
 * Runs a named background task on one of two thread pools, picked by an AB flag that is read once.
 */
package com.valdanor.station.web.init;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 根据AB开关判断使用NB线程池还是旧版本线程池
 */
public class FastJsThreadPoolUtil {

    /**
     * Evaluated once when the class initializes, so the pool choice is fixed for the process
     * lifetime even if the AB value changes later.
     */
    private static final boolean useNonBlockThreadPool = AbTest.isTrue("ab_nb_thread_pool_apply_30200", true);

    public static void runTaskOnPool(String taskName, Runnable runnable) {
        // Tasks with an empty name or a null runnable are dropped after a log line and never run.
        if (TextUtils.isEmpty(taskName) || runnable == null) {
            Logger.i("Web.FastJsThreadPoolUtil", "runNonBlockTask, name is empty or runnable is null");
            return;
        }

        if (useNonBlockThreadPool) {
            Logger.i("Web.FastJsThreadPoolUtil", "runNonBlockTask, run %s with runNonBlockTask", taskName);
            ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.InitMeco, taskName, runnable);
        } else {
            Logger.i("Web.FastJsThreadPoolUtil", "runNonBlockTask, run %s with computeTask", taskName);
            ThreadPool.getInstance().computeTask(ThreadBiz.Uno, taskName, runnable);
        }
    }
}
