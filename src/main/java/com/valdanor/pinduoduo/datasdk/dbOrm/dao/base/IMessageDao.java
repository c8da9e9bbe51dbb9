/*
 * Message-table DAO contract. Subclasses fetch single messages (the last of a conversation, by
 * local numeric id or by string msg id) and batches by client id, msg id or local id lists. They
 * also page one conversation before or after an anchor with a limit, and supply a minimum id,
 * per-conversation deletion and a count.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;

import java.util.List;

/**
 * Dao for Message table
 */
public abstract class IMessageDao extends IBaseDao<MessagePO> {

    public abstract MessagePO listLastMessageByUniqueId(String uniqueId);

    /**
     * Two id kinds coexist: this long local id and the String msg_id below, each with its own list
     * variant and its own paging methods.
     */
    public abstract MessagePO listMessageById(long messageId);

    public abstract MessagePO listMessageByMsgId(String msg_id);

    public abstract String getConvMinMsgId(String uniqueId);

    public abstract List<MessagePO> findAllMessages();

    public abstract List<MessagePO> listMessageByClientIdList(List<String> client_msg_ids);

    public abstract List<MessagePO> listMessageByMsgIdList(List<String> msg_ids);

    public abstract List<MessagePO> listMessageByIdList(List<Long> ids);

    public abstract List<MessagePO> listMessageAfterId(long offset, String uniqueId, int limit);

    public abstract List<MessagePO> listMessageBeforeId(long id , String uniqueId, int limit);

    public abstract List<MessagePO> listMessageBeforeMsgId(String msgId, String uniqueId, int limit);

    public abstract List<MessagePO> listMessageAfterMsgId(String msgId, String uniqueId , int limit);

    public abstract List<MessagePO> getNotFromMeMessageAfterMsgId(String msgId, String uniqueId, String selfId, int limit);

    public abstract long getMinId();

    public abstract int deleteAllMessageByUniqueId(String uniqueId);

    public abstract long countAll();
}
