/*
 * Delivers queued posts on a PddHandler's thread. enqueue appends to this handler's own queue and
 * sends one empty message when none is outstanding; handleMessage then drains the queue within a
 * time budget. The posting flag marks an outstanding message. Without a handler, enqueue only
 * queues the post.
 */
package com.valdanor.pinduoduo.basekit.message.c;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.PddHandler;

/**
 * @ClassName: ThreadPoolHandler
 */
public class ThreadPoolHandler implements Handler.Callback, Poster {

    private final int maxMillisInLoop;

    private final PendingPostQueue queue;
    private boolean posting;
    private PddHandler handler;

    public ThreadPoolHandler(int maxMillisInLoop) {
        this.maxMillisInLoop = maxMillisInLoop;
        this.queue = new PendingPostQueue();
    }

    public void setHandler(PddHandler handler) {
        this.handler = handler;
    }

    public void enqueue(MessageReceiver receiver, JsonMessage subscriber) {
        PendingPost pendingPost = PendingPost.obtain(receiver, subscriber);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!posting) {
                posting = handler != null;
                if (handler != null) {
                    boolean msgSent = handler.sendEmptyMessage("HandlerPoster#enqueue", subscriber.name, 0);
                    // A failed send clears posting so that a later enqueue retries.
                    if (!msgSent) {
                        posting = false;
                        Logger.e("HandlerPoster", "Could not send handler message");
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    synchronized (this) {
                        // The second poll, under the lock, pairs with enqueue's locked check of
                        // posting, so a post added in between is not stranded.
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            posting = false;
                            return true;
                        }
                    }
                }
                // Read before deliver, because deliver recycles the node and clears its fields.
                String name = pendingPost.subscriber.name;
                deliver(pendingPost);
                // For example, with a budget of 10 and posts taking 6 ms each: after the second
                // post 12 ≥ 10, so a fresh message is sent and the remaining posts run in the next
                // pass.
                if (SystemClock.uptimeMillis() - started >= maxMillisInLoop) {
                    if (handler != null) {
                        Logger.i("HandlerPoster", "rescheduled message, message name:" + name);
                        handler.sendEmptyMessage("HandlerPoster#handleMessage", name, 0);
                    }
                    rescheduled = true;
                    return true;
                }
            }
        } finally {
            // If deliver throws, rescheduled is still false and posting is cleared, so the next
            // enqueue sends a new message.
            posting = rescheduled;
        }
    }

}
