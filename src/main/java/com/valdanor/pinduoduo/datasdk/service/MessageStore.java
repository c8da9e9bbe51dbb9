package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.model.Message;

import java.util.List;

/**
 * Message store; it can also tell SyncListener listeners that code sync has finished.
 */
public abstract class MessageStore extends SyncEventService<Message> {
    public abstract boolean hasMessage(String msgId);

    /**
     * Looks up by the numeric row id, while getMessageByMsgId looks up by the string message id.
     */
    public abstract Message getMessageById(long id);

    public abstract Message getMessageByMsgId(String msgId);

    public abstract Message getLastMessage(String conversationId);

    /**
     * The count sets the page size; the given message is the anchor to page from.
     */
    public abstract List<Message> getMessagesBefore(String conversationId, Message message, int count);

    public abstract List<Message> getMessagesAfter(String conversationId, Message message, int count);

    /**
     * Stores a new message of this side (listeners hear of it at once) and queues it for the
     * server; its status becomes 1 once sent, 2 when sending failed.
     */
    public abstract void sendMessage(Message message);

    public abstract void insertMessage(Message message);

    public abstract void deleteMessage(Message message);

    public abstract void updateMessage(Message message);

    public abstract void updateMessageStatus(int id, String msgId, int status);

    public abstract void updateReadStatus(int id, boolean isRead);

    /**
     * Whether a message that comes again (by sync, history or push) updates the stored row
     * instead of being stored once more: so for identifiers whose conversations are kept by the
     * server (conversation ids), whose messages always carry the server's msgId.
     */
    public boolean isUpsertSupported(String identifier) {
        return SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier);
    }

}
