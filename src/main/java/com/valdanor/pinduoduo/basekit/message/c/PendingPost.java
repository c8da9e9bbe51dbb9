/*
 * Pooled linked-list node that carries one message and its receiver from a poster's enqueue to
 * deliver. All posters share the static pool: obtain fills a node, and recycle clears its message,
 * receiver and next link before pooling it.
 */
package com.valdanor.pinduoduo.basekit.message.c;

import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.message.b.ObjectPool;

/**
 * @ClassName: PendingPost
 */
final class PendingPost {

    private static final ObjectPool<PendingPost> POOL = new ObjectPool<PendingPost>() {
        @Override
        public PendingPost create() {
            return newPendingPost();
        }

        @Override
        public void reset(PendingPost item) {
            clearPendingPost(item);
        }

        public PendingPost newPendingPost() {
            return new PendingPost();
        }

        public void clearPendingPost(PendingPost pendingPost) {
            pendingPost.subscriber = null;
            pendingPost.receiver = null;
            pendingPost.next = null;
        }
    };

    JsonMessage subscriber;

    MessageReceiver receiver;

    /**
     * Next node in a PendingPostQueue; it is cleared on recycle, so a pooled node never links into
     * an old chain.
     */
    PendingPost next;

    static PendingPost obtain(MessageReceiver receiver, JsonMessage subscriber) {
        PendingPost pendingPost = POOL.obtain();
        pendingPost.subscriber = subscriber;
        pendingPost.receiver = receiver;
        return pendingPost;
    }

    static void recycle(PendingPost pendingPost) {
        POOL.recycle(pendingPost);
    }

}
