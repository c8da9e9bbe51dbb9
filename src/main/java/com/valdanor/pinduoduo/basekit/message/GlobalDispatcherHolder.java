package com.valdanor.pinduoduo.basekit.message;

/**
 * Being volatile, a dispatcher set from another thread is seen by the next cross-process send.
 */
public class GlobalDispatcherHolder {
    /**
     * 非空时代替默认的 {@link MultiMessageDispatcher} 转发跨进程消息
     */
    static volatile ProcessDispatcher dispatcher;
}
