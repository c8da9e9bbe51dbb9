package com.valdanor.pinduoduo.arch.quickcall;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.BizHandler;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

public class QuickCallWorkHandler {


    private static BizHandler workHandler;

    /**
     * Double-checked lazy init on the class lock, so only one handler thread is obtained. The
     * field is not volatile, so other threads may not see it safely published.
     */
    public static BizHandler getWorkHandler() {
        if (workHandler == null) {
            synchronized (QuickCallWorkHandler.class) {
                if (workHandler == null) {
                    HandlerThread handlerThread = ThreadPoolManager.instance().obtainHandlerThread(SubThreadBiz.QuickCall);
                    // The handler runs on the looper of the QuickCall handler thread, so work
                    // posted to it runs one item at a time, in order.
                    workHandler = HandlerBuilder.create(ThreadBiz.Network, handlerThread.getLooper()).build();
                }
            }
        }
        return workHandler;
    }


}
