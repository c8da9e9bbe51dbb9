/*
 * Drains its own PendingPost queue in one long-running task on the IO executor, not on the main
 * thread. The scheduled flag, guarded by this object's lock, keeps at most one such task queued or
 * running. enqueue starts a task only when the flag is false, and run clears the flag when it
 * exits.
 */
package com.valdanor.pinduoduo.basekit.message.c;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

/**
 * @Description: 在子线程循环
 * @ClassName: MainThreadHandler
 */
public final class MainThreadHandler implements Poster, Runnable {

    private final PendingPostQueue queue;

    private final MessageCenter2 host;

    private volatile boolean scheduled;

    public MainThreadHandler(MessageCenter2 host) {
        queue = new PendingPostQueue();
        this.host = host;
    }

    public void enqueue(MessageReceiver receiver, JsonMessage subscriber) {
        PendingPost pendingPost = PendingPost.obtain(receiver, subscriber);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!scheduled) {
                scheduled = true;
                host.getIoExecutor().execute(ThreadBiz.HX, "BackgroundPoster#enqueue", this);
            }
        }
    }

    @Override
    public void run() {
        boolean cleared = false;
        try {
            while (true) {
                // Waits up to one second for more posts before treating itself as idle, so a burst
                // of posts reuses the same task.
                PendingPost pendingPost = queue.pollWithTimeout(1000);
                if (pendingPost == null) {
                    synchronized (this) {
                        // The recheck under the lock that enqueue holds closes a race: a post
                        // added after the timed poll is either seen here, or it finds scheduled
                        // false and starts a new task.
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            scheduled = false;
                            cleared = true;
                            return;
                        }
                    }
                }
                deliver(pendingPost);
            }
        } catch (InterruptedException e) {
            Logger.w(Thread.currentThread().getName() + " was interruppted", e);
        } finally {
            // Reached on interrupt or when deliver throws; resetting the flag lets the next
            // enqueue start a task again.
            if (!cleared) {
                synchronized (this) {
                    scheduled = false;
                }
            }
        }
    }
}
