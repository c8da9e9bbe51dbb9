package com.valdanor.pinduoduo.datasdk.service.node;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.ConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.convert.ConversationConvert;
import com.valdanor.pinduoduo.datasdk.service.ConversationStore;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.Collections;

/**
 * Marks one conversation read: locally (no unread, read up to its last message, the hand-set
 * unread flag cleared), then on the server through CommonConversationMarkReadNode, whose failed
 * calls wait in its retry queue until release().
 */
public class SingleConversationReadNode {
    private final String identifier;
    private final ConversationDao conversationDao;
    private final CommonConversationMarkReadNode markReadNode;

    public SingleConversationReadNode(Context context, String identifier) {
        this.identifier = identifier;
        this.conversationDao = new ConversationDao(context, identifier);
        this.markReadNode = new CommonConversationMarkReadNode(context, identifier);
    }

    public void markConversationRead(String conversationId) {
        ConversationPO po = conversationDao.queryConversation(conversationId);
        if (po == null) {
            DataSdkLogger.info("SingleConversationReadNode", "no conversation " + conversationId);
            return;
        }
        Conversation conversation = ConversationConvert.toConversation(identifier, po);
        conversation.setUnreadCount(0);
        conversation.setLastReadLocalId(conversation.getLastLocalId());
        conversation.setLastReadMsgId(conversation.getLastMsgId());
        conversation.getConversationExt().conversationSetUnread = "0";
        ConversationStore store = SdkInstance.getInstance(identifier).getConversationSyncService();
        if (conversationDao.update(ConversationConvert.toConversationPO(conversation)) > 0) {
            store.postChangedEvent(Collections.singletonList(conversation));
            store.postUnreadChangedEvent(ConversationTotalUnreadNode.countUnread(store.getAllConversations()));
        }
        if (!TextUtils.isEmpty(conversation.getLastMsgId())) {
            markReadNode.markConversationRead(conversationId, String.valueOf(System.currentTimeMillis()),
                    conversation.getLastMsgId(), 0, 3);
        }
    }

    /**
     * Sends the reads that failed earlier once more.
     */
    public void release() {
        markReadNode.retryPendingReads();
    }
}
