package com.valdanor.pinduoduo.datasdk.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.ConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.convert.ConversationConvert;
import com.valdanor.pinduoduo.datasdk.service.ConversationStore;
import com.valdanor.pinduoduo.datasdk.service.EventDispatcher2.EventListener;
import com.valdanor.pinduoduo.datasdk.service.node.ConversationDeleteNode;
import com.valdanor.pinduoduo.datasdk.service.node.ConversationTotalUnreadNode;
import com.valdanor.pinduoduo.datasdk.service.node.SingleConversationReadNode;
import com.valdanor.pinduoduo.datasdk.service.node.SyncConversationNode;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.List;

/**
 * Store for one SDK instance's conversations; every DAO and node is created for the same
 * identifier, so all reads and writes stay within that instance's data.
 */
public class ConversationServiceImpl extends ConversationStore {

    private Context context;
    private String identifier;
    private SingleConversationReadNode conversationNode;
    private ConversationDao conversationDao;
    private ConversationTotalUnreadNode unreadNode;
    private SyncConversationNode syncNode;

    public ConversationServiceImpl(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;

        conversationNode = new SingleConversationReadNode(context, identifier);
        conversationDao = new ConversationDao(context, identifier);
        unreadNode = new ConversationTotalUnreadNode(identifier);
        syncNode = new SyncConversationNode(context, identifier);
    }

    /**
     * True when the row's unique id differs from the configured self unique id, so the user's own
     * conversation is left out of listings.
     */
    private boolean isNotSelfConversation(ConversationPO po) {
        return !TextUtils.equals(SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier), po
                .getUniqueId());
    }

    @Override
    protected String getLogTag() {
        return "ConversationServiceImpl";
    }

    @Override
    protected String getIdentifier() {
        // Appends "_conversation_" so this store's key differs from the message, group and group
        // member stores sharing the same identifier.
        return this.identifier + "_conversation_";
    }

    @Override
    public void addEventListener(EventListener<Conversation> eventListener) {
        super.addEventListener(eventListener);
        // With the flag on, unread-node init runs as an IO task and may finish after this method
        // returns; with it off, init runs here on the caller's thread.
        if (AbTest.instance().isFlowControl("ab_chat_datasdk_fix_main_visit_db_6310",
                true
        )) {
            // Initialize the unread node off the main thread, since it reads the database
            ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "ConversationServiceImpl#conversationTotalUnreadNodeInit",
                    this::initUnreadNode
            );
        } else {
            unreadNode.init();
        }
    }

    private void initUnreadNode() {
        unreadNode.init();
    }

    @Override
    public void syncConversations(int scenesType, String jsonArrayData) {
        List<SyncConversationNode.ConvSyncBean> byScenesTypeData = JsonUtil.fromJsonList(jsonArrayData, SyncConversationNode.ConvSyncBean.class);
        // Returns at once when the JSON parses to null or to an empty list, so the sync node never
        // sees empty input.
        if (NullSafeOps.safeListSize(byScenesTypeData) == 0) {
            return;
        }
        int curChatType = SdkInstance.getInstance(identifier).getOpenPointService().getChatTypeId(identifier);
        // Keeps only non-null entries whose chat_type_id equals this instance's chat type; entries
        // for other chat types are dropped before they are applied.
        byScenesTypeData = ListStream.of(byScenesTypeData).filter(byScenesType -> byScenesType != null && curChatType == byScenesType.chat_type_id).toList();
        DataSdkLogger.info("ConversationServiceImpl", "SyncConversationNode  data " +
                jsonArrayData);
        syncNode.applyStateBeans(byScenesTypeData, false);
    }

    @Override
    public List<Conversation> getAllConversations() {
        // Self conversation is filtered out here, so the count returned can be lower than the
        // number of stored rows.
        List<ConversationPO> pos = conversationDao.queryAll();
        pos = ListStream.of(pos).filter(this::isNotSelfConversation).toList();

        return ConversationConvert.toConversationList(identifier, pos);
    }

    @Override
    public Conversation getConversation(String conversationId) {
        return ConversationConvert.toConversation(identifier, conversationDao
                .query(conversationId));
    }

    @Override
    public boolean addConversation(Conversation conversation) {
        // The added event is posted only when the insert returns a positive row id; a result of
        // zero or below returns false and posts nothing.
        long r = conversationDao.insert(ConversationConvert.toConversationPO(conversation));
        if (r > 0L) {
            // The event goes through the conversation service registered for this identifier, not
            // through this object directly.
            SdkInstance.getInstance(identifier).getConversationSyncService().postAddedEvent(Arrays
                    .asList(conversation));
            return true;
        }
        return false;
    }

    @Override
    public boolean addConversations(List<Conversation> conversations) {
        // The insert result is ignored; the added event is posted and true returned even if no row
        // was written.
        conversationDao.insertAll(ConversationConvert.toConversationPOList(conversations));

        SdkInstance.getInstance(identifier).getConversationSyncService().postAddedEvent(conversations);
        return true;
    }

    @Override
    public boolean deleteConversation(Conversation conversation) {
        ConversationDeleteNode node = new ConversationDeleteNode(context, identifier);
        return node.deleteConversation(conversation);
    }

    @Override
    public boolean updateConversation(Conversation conversation) {
        int r = conversationDao.update(ConversationConvert.toConversationPO(conversation));
        // Only a positive updated-row count posts a changed event; zero means no row matched.
        if (r > 0) {
            SdkInstance.getInstance(identifier).getConversationSyncService().postChangedEvent(Arrays
                    .asList(conversation));
            return true;
        }
        return false;
    }

    @Override
    public boolean updateConversations(List<Conversation> conversations) {
        // The update count is ignored; the changed event is posted and true returned regardless.
        conversationDao.updateAll(ConversationConvert.toConversationPOList(conversations));
        SdkInstance.getInstance(identifier).getConversationSyncService().postChangedEvent(conversations);
        return true;
    }

    /**
     * Sets the stored conversation's unread count; listeners get the changed conversation and the
     * new unread total. A conversation that isn't stored is left alone.
     */
    @Override
    public void updateUnreadCount(int unreadCount, String cid) {
        Conversation conversation = getConversation(cid);
        if (conversation == null) {
            return;
        }
        conversation.setUnreadCount(unreadCount);
        if (updateConversation(conversation)) {
            postUnreadChangedEvent(ConversationTotalUnreadNode.countUnread(getAllConversations()));
        }
    }

    @Override
    public void deleteConversationById(String conversationId) {
        // Routes to markConversationRead on the single-conversation node.
        conversationNode.markConversationRead(conversationId);
    }

    @Override
    public void clearAllConversations() {
        // The node is released before pending deletes are retried.
        conversationNode.release();

        ConversationDeleteNode node = new ConversationDeleteNode(context, identifier);
        node.retryPendingDeletes();
    }
}
