package com.valdanor.pinduoduo.datasdk.service.node;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.ConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.convert.ConversationConvert;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.ConversationStore;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each conversation in step with its messages: the newest message becomes the
 * conversation's last message (id, summary, time, status), synced messages from the other side
 * that count as unread raise its unread count, and a deleted last message is replaced by the
 * newest one still stored. A conversation that does not exist yet is created. Changes go through
 * the conversation store, which tells its listeners; the unread total follows.
 */
public class ConversationUpdateNode {
    private final String identifier;
    private final ConversationDao conversationDao;
    private final MessageDao messageDao;

    public ConversationUpdateNode(Context context, String identifier) {
        this.identifier = identifier;
        this.conversationDao = new ConversationDao(context, identifier);
        this.messageDao = new MessageDao(context, identifier);
    }

    public void onMessagesSynced(List<Message> messages) {
        Map<String, List<Message>> byConversation = new LinkedHashMap<>();
        Iterator<Message> iterator = NullSafeOps.safeListIterator(messages);
        while (iterator.hasNext()) {
            Message message = iterator.next();
            if (message == null) {
                continue;
            }
            String cid = MsgHelper.getConversationCid(identifier, message);
            if (TextUtils.isEmpty(cid)) {
                continue;
            }
            List<Message> list = byConversation.get(cid);
            if (list == null) {
                list = new ArrayList<>();
                byConversation.put(cid, list);
            }
            list.add(message);
        }
        boolean changed = false;
        for (Map.Entry<String, List<Message>> entry : byConversation.entrySet()) {
            changed |= applyMessages(entry.getKey(), entry.getValue(), true);
        }
        if (changed) {
            postUnreadTotal();
        }
    }

    /**
     * A stored or sent message: it may become the last message; the unread count is left alone.
     */
    public void onMessageUpdated(Message message) {
        if (message == null) {
            return;
        }
        String cid = MsgHelper.getConversationCid(identifier, message);
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        List<Message> list = new ArrayList<>();
        list.add(message);
        applyMessages(cid, list, false);
    }

    public void onMessageDeleted(Message message) {
        if (message == null) {
            return;
        }
        String cid = MsgHelper.getConversationCid(identifier, message);
        Conversation conversation = ConversationConvert.toConversation(identifier, conversationDao.queryConversation(cid));
        if (conversation == null || !isLastMessage(conversation, message)) {
            return;
        }
        MessagePO lastPO = messageDao.getLastMessage(cid);
        Message last = MessageConvert.toMessageFromPO(identifier, lastPO);
        if (last != null) {
            setLastMessage(conversation, last);
        } else {
            conversation.setLastMsgId(null);
            conversation.setLastLocalId(0);
            conversation.setSummary("");
        }
        DataSdkLogger.info("ConversationUpdateNode", "last message deleted, conversation " + cid);
        store().updateConversation(conversation);
    }

    private boolean isLastMessage(Conversation conversation, Message message) {
        if (message.getId() != null && message.getId() == conversation.getLastLocalId()) {
            return true;
        }
        return !TextUtils.isEmpty(message.getMsgId()) && TextUtils.equals(message.getMsgId(), conversation.getLastMsgId());
    }

    /**
     * Returns true when the conversation was stored.
     */
    private boolean applyMessages(String cid, List<Message> messages, boolean countUnread) {
        Conversation conversation = ConversationConvert.toConversation(identifier, conversationDao.queryConversation(cid));
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = Conversation.createConv(identifier);
            conversation.setUniqueId(cid);
        }
        Message newest = null;
        int unread = 0;
        for (Message message : messages) {
            if (newest == null || message.getTime() >= newest.getTime()) {
                newest = message;
            }
            if (countUnread && message.showUnread() && MsgHelper.isMessageFromOthers(identifier, message)
                    && !MsgHelper.isMessageRead(message, identifier, false)) {
                unread++;
            }
        }
        if (newest != null && (isNew || newest.getTime() >= conversation.getDisplayTime())) {
            setLastMessage(conversation, newest);
        }
        conversation.setUnreadCount(conversation.getUnreadCount() + unread);
        DataSdkLogger.info("ConversationUpdateNode", "conversation " + cid + " messages " + messages.size() + " unread +" + unread);
        if (isNew) {
            return store().addConversation(conversation);
        }
        return store().updateConversation(conversation);
    }

    private static void setLastMessage(Conversation conversation, Message message) {
        if (message.getId() != null) {
            conversation.setLastLocalId(message.getId());
        }
        conversation.setLastMsgId(message.getMsgId());
        conversation.setSummary(message.getSummary());
        conversation.setLastMessageStatus(message.getStatus());
        conversation.setDisplayTime(message.getTime());
        conversation.setUpdateTime(System.currentTimeMillis());
    }

    private ConversationStore store() {
        return SdkInstance.getInstance(identifier).getConversationSyncService();
    }

    private void postUnreadTotal() {
        ConversationStore store = store();
        store.postUnreadChangedEvent(ConversationTotalUnreadNode.countUnread(store.getAllConversations()));
    }
}
