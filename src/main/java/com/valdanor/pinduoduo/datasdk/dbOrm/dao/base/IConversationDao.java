/*
 * Conversation-table DAO contract. Beside the inherited writes and upsert, subclasses add lookups
 * of all conversations, by one unique id or a list of them, and a row count.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;

import java.util.List;

/**
 * Dao for conversation table
 */
public abstract class IConversationDao extends IBaseDao<ConversationPO> {
    public abstract List<ConversationPO> listALLConversation();

    public abstract ConversationPO listConvByUniqueId(String uniqueId);

    public abstract List<ConversationPO> listConvByUniqueIdList(List<String> uniqueIds);

    public abstract long countAll();
}
