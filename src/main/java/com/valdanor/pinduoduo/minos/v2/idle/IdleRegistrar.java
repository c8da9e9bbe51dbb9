/*
 * Runnable that IdleScheduler posts to the main handler. When it runs, it builds an IdleTask
 * carrying the scheduler's callback and registers it with ThreadPool as a main-thread idle
 * handler.
 */
package com.valdanor.pinduoduo.minos.v2.idle;

import com.valdanor.pinduoduo.minos.v2.Callback;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

class IdleRegistrar implements Runnable {
    final IdleScheduler scheduler;
    final Callback callback;

    IdleRegistrar(IdleScheduler scheduler, Callback callback) {
        this.scheduler = scheduler;
        this.callback = callback;
    }

    @Override
    public void run() {
        MainIdleTask mainIdleTask = new IdleTask(this, ThreadBiz.BS, "Minos#idleTask");
        ThreadPool.getInstance().addMainIdleHandler(mainIdleTask);
    }
}
