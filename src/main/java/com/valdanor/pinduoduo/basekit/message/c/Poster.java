/*
 * Shared delivery step for the handlers that queue PendingPosts.
 */
package com.valdanor.pinduoduo.basekit.message.c;

import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

/**
 * @ClassName: Poster
 */
public interface Poster {

    default void deliver(PendingPost pendingPost) {
        JsonMessage result = pendingPost.subscriber;
        MessageReceiver receiver = pendingPost.receiver;
        // The fields are read first because recycling clears them; the node goes back to the pool
        // before the receiver runs.
        PendingPost.recycle(pendingPost);
        receiver.onReceive(result);
    }
}
