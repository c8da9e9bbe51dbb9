/*
 * Base for MessageQueue idle handlers. It stores a name and ThreadBiz and records SystemClock
 * uptime at construction; subclasses supply queueIdle.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.MessageQueue;
import android.os.SystemClock;

public abstract class MainIdleTask implements MessageQueue.IdleHandler {
    public long enqueueUptime;

    final String name;
    final ThreadBiz threadBiz;

    public MainIdleTask(ThreadBiz threadBiz, String name) {
        this.threadBiz = threadBiz;
        this.name = name;
        enqueueUptime = SystemClock.uptimeMillis();
    }

}
