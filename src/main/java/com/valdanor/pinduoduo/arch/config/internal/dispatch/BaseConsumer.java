/*
 * Routes a task under the BS thread tag, sending it to the UI thread when isUi is true and to the
 * shared compute pool otherwise.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public abstract class BaseConsumer {
    public void dispatch(boolean isUi, Runnable r, String tag) {
        if (isUi) {
            ThreadPool.getInstance().uiTask(ThreadBiz.BS, tag, r);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, tag, r);
        }
    }
}
