/*
 * Abstracts the thread pools that run load work, covering task submission, a monitor hook, stats
 * snapshots and a reset call.
 */
package com.bumptech.glide.load.engine.executor;

import com.bumptech.glide.monitor.FaceRecorder;
import com.bumptech.glide.monitor.Monitor;

import java.util.concurrent.Future;

public interface LoadExecutor {

    /**
     * The names matter: PriorityExecutor gives the pool named "sourceService" priority value 1 and
     * any other name 0.
     */
    ExecutorFactory FACTORY = new ExecutorFactory() {
        @Override
        public LoadExecutor newDiskExecutor(int poolSize) {
            return new PriorityExecutor(poolSize, "diskCacheService");
        }

        @Override
        public LoadExecutor newSourceExecutor(int poolSize) {
            return new PriorityExecutor(poolSize, "sourceService");
        }
    };

    Future<?> submit(String url, Runnable runnable);

    void setMonitor(Monitor l);

    FaceRecorder getStats();

    void reset();

    interface ExecutorFactory {
        LoadExecutor newDiskExecutor(int poolSize);

        LoadExecutor newSourceExecutor(int poolSize);
    }
}
