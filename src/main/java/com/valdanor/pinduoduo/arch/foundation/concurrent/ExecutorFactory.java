/*
 * Provides two package-level executors through a lazily created singleton. One runs tasks on the
 * caller's thread. The other passes them to ThreadPool.getInstance() as IO tasks under
 * ThreadBiz.Tool.
 */
package com.valdanor.pinduoduo.arch.foundation.concurrent;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Executor;

public class ExecutorFactory {

    private static ExecutorFactory instance;

    /**
     * Double-checked locking: the lock is taken only while instance is still null, so later calls
     * skip synchronization.
     */
    private static ExecutorFactory getInstance() {
        if (instance == null) {
            synchronized (ExecutorFactory.class) {
                if (instance == null) {
                    instance = new ExecutorFactory();
                }
            }
        }
        return instance;
    }

    static Executor immediate() { return getInstance().getImmediate(); }
    static Executor io() { return getInstance().getIOExecutor(); }

    protected Executor getIOExecutor() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "foundation", command);
            }
        };
    }

    protected Executor getImmediate() {
        // Runs the command synchronously, so any exception reaches whoever called execute.
        return Runnable::run;
    }


}
