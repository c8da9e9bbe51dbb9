/*
 * Maps messages to and from TempMessagePO rows field by field. The message id is kept in the row's
 * localId column, and info and ext travel as JSON strings, parsed on read and serialised on write.
 * Unlike MessageConvert's storage path, it never rewrites the to-id, so no cid swap or
 * originToUniqueId restore happens here.
 */
package com.valdanor.pinduoduo.datasdk.model.convert;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;

public class TempMessageConvert {

    /**
     * Returns null for a null row; otherwise builds a Message scoped to identifier.
     */
    public static Message toMessageFromTemp(String identifier, TempMessagePO po) {
        if (po == null) {
            return null;
        }
        Message message = Message.createMessage(identifier, po.getType());
        // The row's localId becomes the message id, mirroring toTempMessagePO.
        message.setId(po.getLocalId());
        message.setMsgId(po.getMsgId());
        message.setClientMsgId(po.getClientMsgId());
        message.setType(po.getType());
        message.setFromUniqueId(po.getFromUniqueId());
        message.setToUniqueId(po.getToUniqueId());
        message.setTime(po.getTime());
        message.setStatus(po.getStatus());
        message.setInfo(JsonUtil.fromJson(po.getInfo(), JsonObject.class));
        message.setSummary(po.getSummary());
        // Ext is parsed only when the column is non-empty; otherwise setMessageExt is never
        // called.
        if (!TextUtils.isEmpty(po.getExt())) {
            message.setMessageExt(JsonUtil.fromJson(po.getExt(), Message.MessageExt.class));
        }
        return message;
    }

    public static TempMessagePO toTempMessagePO(Message msg) {
        if (msg == null) {
            return null;
        }
        TempMessagePO po = new TempMessagePO();
        // The message id passes through UnboxGuard.unboxLong before it is stored as the row's
        // localId.
        po.setLocalId(UnboxGuard.unboxLong(msg.getId()));
        po.setMsgId(msg.getMsgId());
        po.setClientMsgId(msg.getClientMsgId());
        po.setType(msg.getType());
        po.setFromUniqueId(msg.getFromUniqueId());
        po.setToUniqueId(msg.getToUniqueId());
        po.setTime(msg.getTime());
        po.setStatus(msg.getStatus());
        po.setInfo(JsonUtil.toJson(msg.getInfo()));
        po.setSummary(msg.getSummary());
        // The ext is serialised unconditionally, while toMessageFromTemp parses it back only when
        // the stored string is non-empty.
        po.setExt(JsonUtil.toJson(msg.getMessageExt()));
        return po;
    }
}
