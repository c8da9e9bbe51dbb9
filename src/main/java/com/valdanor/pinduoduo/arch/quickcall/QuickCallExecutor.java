/*
 * Lazily creates one shared executor for QuickCall work behind a double-checked singleton.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

@Deprecated
public class QuickCallExecutor {
    private static volatile QuickCallExecutor instance;


    private ExecutorService executor;

    private QuickCallExecutor() {
    }

    public static QuickCallExecutor getInstance() {
        if (instance == null) {
            synchronized (QuickCallExecutor.class) {
                if (instance == null) {
                    instance = new QuickCallExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * The method is synchronized, so only one pool is ever built. With no core threads and a
     * SynchronousQueue, each submitted task goes to an idle thread or starts a new one, up to
     * Integer.MAX_VALUE threads. Threads idle for 60 seconds exit, and they are not daemon
     * threads.
     */
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(
                    0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    Util.threadFactory("Network#QuickCall-Dispather", false)
            );
        }
        return executor;
    }
}
