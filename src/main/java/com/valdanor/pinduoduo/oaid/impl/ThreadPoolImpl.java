/*
 * Runs compute tasks on a pool of two fixed worker threads created along with each instance.
 * ioTask accepts work but never runs it, and both methods ignore the tag.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.IThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolImpl implements IThreadPool {
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public void ioTask(String tag, Runnable runnable) {

    }

    @Override
    public void computeTask(String tag, Runnable runnable) {
        // The Future returned by submit is dropped here, so an exception thrown by the runnable is
        // held in it and never reported.
        executor.submit(runnable);
    }
}
