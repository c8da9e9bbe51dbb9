package com.valdanor.pinduoduo.datasdk.service.node;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.service.ConversationStore;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.Iterator;
import java.util.List;

/**
 * The unread total of one SDK instance: the sum of every listed conversation's unread count
 * (Conversation.getAllUnreadCount, so one marked unread by hand counts 1), handed to the
 * conversation store's UnreadListener listeners.
 */
public class ConversationTotalUnreadNode {
    private final String identifier;

    public ConversationTotalUnreadNode(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Reads the stored conversations and posts the total, so a listener that has just been added
     * gets the current count.
     */
    public void init() {
        ConversationStore store = SdkInstance.getInstance(identifier).getConversationSyncService();
        int total = countUnread(store.getAllConversations());
        DataSdkLogger.info("ConversationTotalUnreadNode", "identifier: " + identifier + " total unread " + total);
        store.postUnreadChangedEvent(total);
    }

    public static int countUnread(List<Conversation> conversations) {
        int total = 0;
        Iterator<Conversation> iterator = NullSafeOps.safeListIterator(conversations);
        while (iterator.hasNext()) {
            Conversation conversation = iterator.next();
            if (conversation != null) {
                total += conversation.getAllUnreadCount();
            }
        }
        return total;
    }
}
