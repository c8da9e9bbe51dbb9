package com.valdanor.pinduoduo.apm.common.thread;

import com.valdanor.pinduoduo.threadpool.PddHandler;

/**
 * The reporters' view of the apm worker thread (see {@link WorkThreadManager}).
 */
public class PapmThreadPool {

    private static final PapmThreadPool INSTANCE = new PapmThreadPool();

    public static PapmThreadPool getInstance() {
        return INSTANCE;
    }

    public PddHandler getWorkerHandler() {
        return WorkThreadManager.getInstance().getWorkHandler();
    }
}
