/*
 * Lazily obtains the thread-pool executor for the Pnet sub-business and caches it, with
 * double-checked locking so concurrent first callers share one executor.
 */
package com.valdanor.basiccomponent.pnet;

import android.os.Handler;

import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class NetworkExecutor {
    private static volatile Handler handler = null;
    private static volatile PddExecutor executor = null;

    public static PddExecutor getExecutor() {
        if (executor != null) return executor;
        synchronized (NetworkExecutor.class) {
            if (executor != null) return executor;
            executor = ThreadPool.getInstance().getSubBizExecutor(SubThreadBiz.Pnet);
        }
        return executor;
    }


}
