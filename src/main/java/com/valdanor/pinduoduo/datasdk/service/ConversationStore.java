/*
 * Declares the storage contract for conversations: lookup, single and batch add, update and
 * delete, unread-count updates, applying server sync data, and clearing. Because it extends
 * UnreadEventService, an implementation can also tell registered listeners about added, deleted
 * and changed conversations and about unread-count changes.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.datasdk.model.Conversation;

import java.util.List;

public abstract class ConversationStore extends UnreadEventService<Conversation> {
    public abstract List<Conversation> getAllConversations();

    public abstract Conversation getConversation(String conversationId);

    public abstract boolean addConversation(Conversation conversation);

    public abstract boolean addConversations(List<Conversation> conversations);

    public abstract boolean updateConversation(Conversation conversation);

    public abstract boolean updateConversations(List<Conversation> conversations);

    public abstract boolean deleteConversation(Conversation conversation);

    /**
     * The count comes before the conversation id here, unlike the other methods that take an id.
     */
    public abstract void updateUnreadCount(int unreadCount, String cid);

    /**
     * Applies conversation states that the server synced (a JSON array) for the given seq type.
     */
    public abstract void syncConversations(int scenesType, String jsonArrayData);

    public abstract void deleteConversationById(String id);

    public abstract void clearAllConversations();
}
