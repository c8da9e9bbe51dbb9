/*
 * Translates chat messages among three shapes: RemoteMessage from the network, the Message model,
 * and the MessagePO storage row. Network messages become Messages with status 1 and their extra
 * fields gathered into MessageExt. A quoted message is converted recursively and kept as a
 * JsonObject, and toRemoteMessage runs the same path backwards. For storage, when the SDK
 * instance's open-point service reports that identifier uses conversation ids, the stored to-id is
 * swapped for the conversation cid and the real to-id is kept in the ext as originToUniqueId,
 * which the read path restores.
 */
package com.valdanor.pinduoduo.datasdk.model.convert;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.defaultImpl.message.DefaultMessage;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;

import java.util.List;

public class MessageConvert {

    /**
     * Shorthand for toMessageWithSyncType with dataSDKSyncType 1.
     */
    public static Message toMessage(RemoteMessage msg, String identifier) {
        return toMessageWithSyncType(msg, identifier, 1);
    }

    /**
     * Expects a non-null msg, unlike the PO converters. identifier scopes the new message and
     * resolves the from and to unique ids.
     */
    public static Message toMessageWithSyncType(RemoteMessage msg, String identifier,
            int dataSDKSyncType) {
        Message message = Message.createMessage(identifier, msg.getType());
        message.setType(msg.getType());
        message.setMsgId(msg.getMsgId());
        message.setClientMsgId(msg.getClientMsgId());
        message.setFromUniqueId(msg.getUniqueFrom(identifier));
        message.setToUniqueId(msg.getUniqueTo(identifier));
        // A missing or non-numeric timestamp becomes 0: "" or "abc" gives 0, while "1700" gives
        // 1700.
        message.setTime(parseLongOrDefault(msg.getTs(), (long) 0));
        // Status is fixed at 1 for every message built from a RemoteMessage.
        message.setStatus(1);
        message.setInfo(message.convertRemoteMsg(msg));
        // message ext
        message.getMessageExt().dataSDKSyncType = dataSDKSyncType;
        message.getMessageExt().chatTypeId = msg.getChatTypeId();
        message.getMessageExt().content = msg.getContent();
        message.getMessageExt().context = msg.getContext();
        message.getMessageExt().bizContext = msg.bizContext;
        message.getMessageExt().templateName = msg.getTemplateName();
        message.getMessageExt().signature = msg.getSignature();
        message.getMessageExt().convId = msg.getConvId();
        message.getMessageExt().historyMessage = msg.getHistoryMessage();
        // The quote is turned into a RemoteMessage and converted with the same identifier and sync
        // type. It is then round-tripped through JSON so the ext holds it as a JsonObject. A quote
        // that itself quotes recurses again.
        if (msg.getQuoteMsg() != null) {
            RemoteMessage quoteMsg = JsonUtil.convert(
                    msg.getQuoteMsg(), RemoteMessage.class);
            Message quoteLocalMsg = toMessageWithSyncType(quoteMsg, identifier, dataSDKSyncType);
            message.getMessageExt().quoteMsg = JsonUtil.fromJson(
                    JsonUtil.toJson(quoteLocalMsg), JsonObject.class);
        }
        message.getMessageExt().fromMe = msg.isFromMe();
        // Summary is derived only after info and every ext field are set.
        message.setSummary(message.parseSummary());
        return message;
    }

    /**
     * Inverse of toMessageWithSyncType. It expects a non-null message, decodes the from and to
     * unique ids back into User objects, and writes the time as a decimal string.
     */
    public static RemoteMessage toRemoteMessage(Message message) {
        RemoteMessage remoteMessage = new RemoteMessage();
        remoteMessage.setType(message.getType());
        remoteMessage.setMsgId(message.getMsgId());
        remoteMessage.setClientMsgId(message.getClientMsgId());
        remoteMessage.setFrom(User.decodeToUser(message.getFromUniqueId()));
        remoteMessage.setTo(User.decodeToUser(message.getToUniqueId()));
        remoteMessage.setTs(String.valueOf(message.getTime()));
        // Type 0 sends only the "content" value taken from info. Other types send info whole, and
        // type 1 also sends the ext content when it is non-empty.
        if (message.getType() == 0) {
            remoteMessage.setContent(JsonHelper.getString(message.getInfo(), "content"));
        } else {
            remoteMessage.setInfo(message.getInfo());
            if (message.getType() == 1
                    && !TextUtils.isEmpty(message.getMessageExt().content)) {
                remoteMessage.setContent(message.getMessageExt().content);
            }
        }
        // ext info
        remoteMessage.setContext(message.getMessageExt().context);
        remoteMessage.setTemplateName(message.getMessageExt().templateName);
        remoteMessage.setSignature(message.getMessageExt().signature);
        remoteMessage.setConvId(message.getMessageExt().convId);
        remoteMessage.setHistoryMessage(message.getMessageExt().historyMessage);
        // The stored quote JsonObject is read as a DefaultMessage, converted recursively, and then
        // turned back into a JsonObject for the outgoing message.
        if (message.getMessageExt().quoteMsg != null) {
            DefaultMessage remoteQuoteMsg2 = JsonUtil.convert(
                    message.getMessageExt().quoteMsg, DefaultMessage.class);
            RemoteMessage remoteQuoteMessage = toRemoteMessage(remoteQuoteMsg2);
            remoteMessage.setQuoteMsg(JsonUtil.fromJson(
                    JsonUtil.toJson(remoteQuoteMessage), JsonObject.class));
        }
        remoteMessage.setFromMe(message.getMessageExt().fromMe);
        remoteMessage.setChatTypeId(message.getMessageExt().chatTypeId);
        return remoteMessage;
    }

    /**
     * Returns null for a null row. Info is always parsed from the row's JSON, but ext only when
     * the column is non-empty.
     */
    public static Message toMessageFromPO(String identifier, MessagePO po) {
        if (po == null) {
            return null;
        }
        Message message = Message.createMessage(identifier, po.getType());
        message.setId(po.getId());
        message.setMsgId(po.getMsgId());
        message.setClientMsgId(po.getClientMsgId());
        message.setType(po.getType());
        message.setFromUniqueId(po.getFromUniqueId());
        message.setToUniqueId(po.getToUniqueId());
        message.setTime(po.getTime());
        message.setStatus(po.getStatus());
        message.setInfo(JsonUtil.fromJson(po.getInfo(), JsonObject.class));
        message.setSummary(po.getSummary());
        if (!TextUtils.isEmpty(po.getExt())) {
            message.setMessageExt(JsonUtil.fromJson(po.getExt(), Message.MessageExt.class));
            // convert cid
            if (SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier)) {
                message.setToUniqueId(message.getMessageExt().originToUniqueId);
            }
        }
        return message;
    }

    /**
     * Returns null for null msg. For conversation-id identifiers it also writes originToUniqueId
     * into the caller's ext, changing the passed Message.
     */
    public static MessagePO toMessagePO(String identifier, Message msg) {
        if (msg == null) {
            return null;
        }
        MessagePO po = new MessagePO();
        po.setId(msg.getId());
        po.setMsgId(msg.getMsgId());
        po.setClientMsgId(msg.getClientMsgId());
        po.setType(msg.getType());
        po.setFromUniqueId(msg.getFromUniqueId());
        // convert cid
        if (SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier)) {
            po.setToUniqueId(MsgHelper.getConversationCid(identifier, msg));
            // Recorded before the ext is serialised below, so it ends up in the stored ext JSON;
            // doing it after setExt would lose the real to-id on read.
            msg.getMessageExt().originToUniqueId = msg.getToUniqueId();
        } else {
            po.setToUniqueId(msg.getToUniqueId());
        }
        po.setTime(msg.getTime());
        po.setStatus(msg.getStatus());
        po.setInfo(JsonUtil.toJson(msg.getInfo()));
        po.setSummary(msg.getSummary());
        po.setExt(JsonUtil.toJson(msg.getMessageExt()));
        return po;
    }

    /**
     * Converts each message with toMessagePO, passing the same identifier.
     */
    public static List<MessagePO> toMessagePOList(String identifier, List<Message> list) {
        return ListStream.of(list).map((Message m) -> toMessagePOOf(identifier, m)).toList();
    }

    /**
     * Converts each row with toMessageFromPO, passing the same identifier.
     */
    public static List<Message> toMessageList(String identifier, List<MessagePO> list) {
        return ListStream.of(list).map((MessagePO m) -> toMessageOf(identifier, m)).toList();
    }

    private static Message toMessageOf(String identifier, MessagePO p) {
        return toMessageFromPO(identifier, p);
    }

    private static MessagePO toMessagePOOf(String identifier, Message message) {
        return toMessagePO(identifier, message);
    }

    /**
     * Returns defaultValue for null, empty or unparsable input and logs the parse error in the
     * last case. For example, ("42", 0) gives 42 and ("4x", 0) gives 0.
     */
    public static long parseLongOrDefault(String value, long defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                DataSdkLogger.error("MessageConvert", e.getMessage());
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
