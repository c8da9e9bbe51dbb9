package com.valdanor.pinduoduo.arch.quickcall;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class QuickCallWorkHandler {


    private static volatile PddHandler workHandler;

    /**
     * Double-checked lazy init on the class lock, so only one handler thread is obtained. The
     * field is volatile, so other threads see it safely published.
     */
    public static PddHandler getWorkHandler() {
        if (workHandler == null) {
            synchronized (QuickCallWorkHandler.class) {
                if (workHandler == null) {
                    HandlerThread handlerThread = ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.QuickCall);
                    // The handler runs on the looper of the QuickCall handler thread, so work
                    // posted to it runs one item at a time, in order.
                    workHandler = HandlerBuilder.generate(ThreadBiz.Network, handlerThread.getLooper()).build();
                }
            }
        }
        return workHandler;
    }


}
