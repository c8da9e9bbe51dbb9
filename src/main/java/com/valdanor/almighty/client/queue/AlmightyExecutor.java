/*
 * Lazily creates one process-wide executor using double-checked locking on a volatile field. The
 * instance owns a LimitedQueueExecutor built from a default TrimConfig, which gives it a single
 * compute slot. It obtains a shared Almighty handler only if ExecutorSwitch was enabled when the
 * instance was constructed.
 */
package com.valdanor.almighty.client.queue;

import com.valdanor.almighty.service.inference.session.TrimConfig;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class AlmightyExecutor {
    private static volatile AlmightyExecutor instance = null;
    private final TaskQueue taskQueue = new LimitedQueueExecutor(new TrimConfig());
    private PddHandler pddHandler;

    public static AlmightyExecutor getInstance() {
        if (instance == null) {
            synchronized (AlmightyExecutor.class) {
                if (instance == null) {
                    instance = new AlmightyExecutor();
                }
            }
        }
        return instance;
    }

    private AlmightyExecutor() {
        if (ExecutorSwitch.isEnabled()) {
            this.pddHandler = HandlerBuilder.shareHandler(ThreadBiz.Almighty);
        }
    }
}
