/*
 * Runs a listener callback under the BS thread business with the given tag: on the UI thread when
 * onMain is true, and as a compute task otherwise.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public abstract class CommonConsumer {
    public void callListeners(boolean onMain, Runnable runnable, String tag) {
        if (onMain) {
            ThreadPool.getInstance().uiTask(ThreadBiz.BS, tag, runnable);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, tag, runnable);
        }
    }
}
