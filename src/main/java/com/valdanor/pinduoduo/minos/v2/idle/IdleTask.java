/*
 * Idle-handler task that invokes the registrar's callback with code 0 and no data. It then posts
 * its own removal from ThreadPool's main idle handlers to the main handler.
 */
package com.valdanor.pinduoduo.minos.v2.idle;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

class IdleTask extends MainIdleTask {
    final IdleRegistrar registrar;
    final PddHandler handler;
    MainIdleTask task;

    IdleTask(IdleRegistrar registrar, ThreadBiz threadBiz, String name) {
        super(threadBiz, name);
        this.handler = HandlerBuilder.getMainHandler(ThreadBiz.BS);
        // Keeps this instance so that removeIdleHandler can pass it to ThreadPool.
        this.task = this;
        this.registrar = registrar;
    }

    @Override
    public boolean queueIdle() {
        //onIdle只需要回调一次，回调后移除idle handler
        Logger.i("Minos.Idle","onIdle above M");
        registrar.callback.onCallback(0, null);
        handler.post("Minos#removeIdleHandler", () -> removeIdleHandler());
        // Returns false after the single callback; the removal is still posted explicitly.
        return false;
    }

    private void removeIdleHandler() {
        ThreadPool.getInstance().removeMainIdleHandler(task);
    }
}
