package com.valdanor.pinduoduo.basekit.message.thread;

/**
 * @ClassName: ThreadMode
 */
public enum ThreadMode {
    POSTING, // 发送者线程
    MAIN, // 主线程
    /**
     * Default mode for both Receiver and ReceiverEntry.
     */
    MAIN_ORDERED, // 主线程
    BACKGROUND, // 子线程循环
    ASYNC // 子线程
}
