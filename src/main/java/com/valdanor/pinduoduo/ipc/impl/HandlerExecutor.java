/*
 * Adapts a PddHandler to the invoker's RunnablePoster, posting every action under the tag fixed at
 * construction and returning the handler's own result.
 */
package com.valdanor.pinduoduo.ipc.impl;

import com.valdanor.pinduoduo.threadpool.PddHandler;

final class HandlerExecutor implements cc.dorteza.ipcinvoker.threading.RunnablePoster {

    final String tag;

    final PddHandler handler;

    HandlerExecutor(String tag, PddHandler handler) {
        this.tag = tag;
        this.handler = handler;
    }

    @Override
    public boolean post(Runnable action) {
        return handler.post(tag, action);
    }
}
