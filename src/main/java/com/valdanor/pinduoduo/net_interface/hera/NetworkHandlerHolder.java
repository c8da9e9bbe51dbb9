/*
 * Lazily builds one shared handler for network work, bound to the looper of a thread obtained from
 * the thread pool for the QuickCall sub-business and tagged with the Network business.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class NetworkHandlerHolder {
    /**
     * Volatile, so the double-checked creation guarantees that other threads see a
     * fully built handler.
     */
    private static volatile PddHandler handler = null;

    /**
     * Creation happens once under the class lock; later calls read the volatile field and return
     * without locking.
     */
    public static PddHandler getHandler() {
        if (handler == null) {
            synchronized (NetworkHandlerHolder.class) {
                if (handler == null) {
                    HandlerThread ht = ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.QuickCall);
                    handler = HandlerBuilder.generate(ThreadBiz.Network, ht.getLooper()).build();
                }
            }
        }
        return handler;
    }
}
