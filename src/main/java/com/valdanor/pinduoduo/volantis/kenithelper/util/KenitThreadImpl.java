/*
 * Backs Kenit's thread abstraction with the app ThreadPool, tagging all work with the Kenit
 * business type.
 */
package com.valdanor.pinduoduo.volantis.kenithelper.util;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.TimeUnit;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitThread;

public class KenitThreadImpl implements ShareKenitThread.KenitThreadImp {
    @Override
    public void run(Runnable runnable) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Kenit, "KenitThreadImp#run", runnable);
    }

    @Override
    public void run(Runnable runnable, int delay) {
        // The int delay is treated as milliseconds; for example, run(task, 500) schedules the task
        // half a second later.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.Kenit, "KenitThreadImp#run", runnable, delay, TimeUnit.MILLISECONDS);
    }
}
