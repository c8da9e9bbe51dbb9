/*
 * Temp-message-table DAO contract. Beside the inherited writes, subclasses look up a temp message
 * by client msg id or local id, list all, delete by client msg id and count rows.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;

import java.util.List;

/**
 * Dao for TempMessage table
 */
public abstract class ITempMessageDao extends IBaseDao<TempMessagePO> {
    public abstract TempMessagePO listMessageByClientMsgId(String client_msg_id);

    public abstract TempMessagePO listMessageByLocalId(long id);

    public abstract List<TempMessagePO> listAllTempMessage();

    public abstract int deleteMessageByClienMsgId(String client_msg_id);

    public abstract long countAll();
}
