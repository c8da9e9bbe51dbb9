/*
 * Gives the iris code one shared pair of handlers: one bound to the main thread, and one bound to
 * the IrisWorker handler thread, where post and postDelayed work runs one task at a time. Both
 * handlers are built in the constructor, which getInstance runs once under double-checked locking.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.core.Util;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class IrisSharedHandler {

    /**
     * Volatile, so a thread that reads a non-null instance also sees both handlers fully set.
     */
    private static volatile IrisSharedHandler instance;

    private final PddHandler mainHandler;
    private final PddHandler workerHandler;

    public IrisSharedHandler() {
        mainHandler = ThreadPool.getInstance().getMainHandler(ThreadBiz.Network);
        // The worker handler is built on this thread's looper, so tasks posted through it run
        // serially on that single thread.
        HandlerThread workerThread = ThreadPool.getInstance().getSubBizHandlerThread(SubThreadBiz.IrisWorker, "IrisSharedHandler#IrisSharedHandler");
        workerHandler = ThreadPool.getInstance().newHandler(ThreadBiz.Network, workerThread.getLooper());
        Util.e("Iris.SharedHandler", "SharedHandler start.", null);
    }

    public static IrisSharedHandler getInstance() {
        if (instance == null) {
            synchronized (IrisSharedHandler.class) {
                if (instance == null) {
                    instance = new IrisSharedHandler();
                }
            }
        }
        return instance;
    }

    public boolean postToMain(Runnable runnable) {
        return mainHandler.post("IrisSharedHandler#postToMain", runnable);
    }

    public boolean post(Runnable runnable) {
        return workerHandler.post("IrisSharedHandler#post", runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayedInMillis) {
        return workerHandler.postDelayed("IrisSharedHandler#postDelayed", runnable, delayedInMillis);
    }
}
