/*
 * Delivers each posted message on the IO executor. enqueue wraps the receiver and message in a
 * pooled PendingPost, appends it to this handler's own queue and submits one run task per post.
 * Each run takes the queue head and hands it to Poster.deliver.
 */
package com.valdanor.pinduoduo.basekit.message.c;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

/**
 * @Description: 在子线程中
 * @ClassName: AsyncHandler
 */
public class AsyncHandler implements Poster, Runnable {

    private final PendingPostQueue queue;

    private final MessageCenter2 host;

    public AsyncHandler(MessageCenter2 host) {
        queue = new PendingPostQueue();
        this.host = host;
    }

    public void enqueue(MessageReceiver receiver, JsonMessage subscriber) {
        PendingPost pendingPost = PendingPost.obtain(receiver, subscriber);
        queue.enqueue(pendingPost);
        host.getIoExecutor().execute(ThreadBiz.HX, "AsyncPoster#enqueue", this);
    }

    @Override
    public void run() {
        // Tasks and posts are paired by count, not identity; a task that finds the queue empty
        // only logs.
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
            Logger.e("AsyncPoster", "No pending post available");
            return;
        }
        deliver(pendingPost);
    }
}
