/*
 * Turns an existing chat message into a revoke notice and spreads the revoke to related data.
 * revoke rewrites the target in place through buildRevokeMessage, which sets type 31 and takes
 * both the summary and the item_content text from getRevokeText. It then stores the notice through
 * MessageUpdateNode. On an IO thread it scans later messages in the same conversation and flags
 * the ones that quote the target. Last, it writes a per-uid, per-msgId flag into the
 * "chat_datasdk" key-value store, and MessageUpdateNode reads that flag back through isRevoked to
 * drop revoked messages from sync batches.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.common.stream.StreamAndMap;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.httpcall.MessageRevokeHttpCall;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class MessageRevokeNode {
    private Context context;
    private String uid;
    private MessageRevokeHttpCall revokeHttpCall;
    private KvStore kvStore;

    public MessageRevokeNode(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        this.revokeHttpCall = new MessageRevokeHttpCall(uid);
        this.kvStore = KvStoreFactory.create("chat_datasdk", false, false);
    }

    /**
     * 构造撤回消息
     */
    public static Message buildRevokeMessage(Message sourceMessage, boolean isSelfRevoke, SyncMessageNode.OperatorPair operatorPair) {
        // No copy is made, so the caller's Message object is itself mutated and returned. In
        // revoke, target and revokeMsg are therefore the same instance, and the notice keeps the
        // original id and msgId.
        Message revokeMessage = sourceMessage;
        revokeMessage.setType(31);
        revokeMessage.setSummary(getRevokeText(isSelfRevoke, operatorPair));
        revokeMessage.setInfo(buildContentJson(isSelfRevoke, operatorPair));
        // The ext context is replaced rather than merged, so any earlier context on the message is
        // lost and only update_type 3 remains.
        JsonObject ext = new JsonObject();
        ext.addProperty("update_type", 3);
        revokeMessage.getMessageExt().context = ext;
        return revokeMessage;
    }

    /**
     * 将会话中引用了该撤回消息的消息标记为引用已撤回
     */
    private void requestRevoke(String conversationCid, Message message) {
        // Only up to 1000 messages after the revoked one are scanned. A message that quotes the
        // target from beyond that window keeps its old quote flag.
        StreamAndMap.ofList(SdkInstance.getInstance(uid).getMessageSyncService().getMessagesAfter(conversationCid, message, 1000))
                .forEach(other -> updateQuoteRevoked(message, other));
    }

    private static JsonObject buildContentJson(boolean isSelfRevoke, SyncMessageNode.OperatorPair operatorPair) {
        JsonObject content = new JsonObject();
        content.addProperty("version", 1);
        JsonArray itemArr = new JsonArray();
        JsonObject textItem = buildTextItem("text", getRevokeText(isSelfRevoke, operatorPair));
        itemArr.add(textItem);
        content.add("item_content", itemArr);
        return content;
    }

    /**
     * Builds the notice text in one of three ways. The full form is used only when the pair
     * carries both operator and operated user. Otherwise the text falls back to the isSelfRevokeR
     * flag and whichever side is present.
     */
    private static String getRevokeText(boolean isSelfRevokeR, SyncMessageNode.OperatorPair operatorPair) {
        DataSdkLogger.infoWithArgs("MessageRevokeNode", "revoke getText is revokeBySelf: %s", isSelfRevokeR);
        String text = "";
        final SyncMessageNode.Operator operator = (operatorPair != null) ? operatorPair.operator : null;
        final SyncMessageNode.Operator operated = (operatorPair != null) ? operatorPair.operatedUser : null;

        // Self detection compares unique ids resolved with the pair's identifier, not with this
        // node's uid.
        if (operator != null && operated != null) {
            String identifier = operatorPair.identifier;
            String operatorUniqueId = operator.getUniqueId(identifier);
            String selfUniqueId = SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier);
            String operatedUniqueId = operated.getUniqueId(identifier);

            boolean isOperatorSelf = TextUtils.equals(operatorUniqueId, selfUniqueId);
            boolean isOperatedSelf = TextUtils.equals(operatedUniqueId, selfUniqueId);

            // Example: operator is self and the operated user is named A, giving "你撤回了"A"的一条消息".
            // Operator is someone else and the operated user is self, giving "管理员撤回了你的一条消息".
            // Neither side is self, giving "管理员撤回了一条消息".
            String who = isOperatorSelf ? "你" : "管理员";
            String whose = isOperatorSelf ?
                    SafeCalls.format("\"%s\"的", operated.name) :
                    (isOperatedSelf ? "你的" : "");

            text = SafeCalls.format("%s撤回了%s一条消息", who, whose);
            DataSdkLogger.infoWithArgs("MessageRevokeNode", "revoke getText, operator uniqueId: %s, operated uniqueId: %s, selfUniqueId: %s", operator.getUniqueId(identifier), operated.getUniqueId(identifier), SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier));
            DataSdkLogger.infoWithArgs("MessageRevokeNode", "revoke getText, identifier: %s,  operator: %s, operated: %s, result: %s", identifier, operator, operated, text);
            return text;
        } else if (isSelfRevokeR) {
            // Fallback when the pair is incomplete. A self revoke names the operated user when
            // known. Otherwise the text names the operator, or uses the generic 对方 form when there
            // is no operator.
            text = operated != null ?
                    SafeCalls.format("你撤回了\"%s\"的一条消息", operated.name) :
                    "你撤回了一条消息";
        } else {
            text = operator != null ?
                    "\"" + operator.name + "\"撤回了一条消息" :
                    "对方撤回了一条消息";
        }

        return text;
    }

    private static JsonObject buildTextItem(String type, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("text", text);
        return item;
    }

    /**
     * Example: uid "u1" and msgId "m9" give the key "message_revoke_msg_u1_m9". markRevoked and
     * isRevoked must build keys the same way to see each other's flags.
     */
    private String revokeKey(String uid, String msgId) {
        return "message_revoke_msg_" + uid + "_" + msgId;
    }

    private void updateQuoteRevoked(final Message target, Message message) {
        // Messages that quote nothing are skipped before any JSON lookup.
        if (message.getMessageExt().quoteMsg == null) {
            return;
        }
        // A missing quote object or a missing msg_id collapses to "" instead of throwing.
        String quoteMsgId = StreamAndMap.ofValue(message)
                .mapValue(MessageRevokeNode::getQuoteMsg)
                .mapValue(MessageRevokeNode::getQuoteMsgId)
                .mapValue(JsonElement::getAsString)
                .orElse("");
        String savedQuoteRevoked = message.getMessageExt().quoteMsgRevoked;
        // The stored flag is checked first, so a message already marked "1" is not written to the
        // database again.
        if (TextUtils.equals(quoteMsgId, target.getMsgId()) && !TextUtils.equals(savedQuoteRevoked, "1")) {
            message.getMessageExt().quoteMsgRevoked = "1";
            SdkInstance.getInstance(uid).getMessageSyncService().updateMessage(message);
        }
    }

    private static JsonElement getQuoteMsgId(JsonObject it) {
        return it.get("msg_id");
    }

    private static JsonObject getQuoteMsg(Message it) {
        return it.getMessageExt().quoteMsg;
    }

    private void revokeAsync(Message message) {
        String conversationCid = MsgHelper.getConversationCid(uid, message);
        requestRevoke(conversationCid, message);
    }

    public void revoke(Message target, boolean isSelfRevokeR, SyncMessageNode.OperatorPair pair) {
        // The notice is written through insertAndNotify, which updates the existing row and posts
        // a changed event, then updates the conversation.
        Message revokeMsg = buildRevokeMessage(target, isSelfRevokeR, pair);
        revokeMsg.setType(31);
        new MessageUpdateNode(context, uid).insertAndNotify(revokeMsg);
        // The quote scan runs after the synchronous store, so the notice is already saved when
        // later messages are examined.
        ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "MessageRevokeNode#sdk_msg_revoke", () -> revokeAsync(revokeMsg));
        // The flag is written right after the scan is scheduled, without waiting for it to finish.
        markRevoked(uid, revokeMsg.getMsgId());
    }

    public void markRevoked(String uid, String msgId) {
        kvStore.putBoolean(revokeKey(uid, msgId), true);
    }

    public boolean isRevoked(String uid, String msgId) {
        return kvStore.getBoolean(revokeKey(uid, msgId), false);
    }
}
