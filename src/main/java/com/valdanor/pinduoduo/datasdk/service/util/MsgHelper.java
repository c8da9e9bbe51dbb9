/*
 * Static helpers for messages: building local message ids, telling whether a message came from the
 * other side, finding a message's conversation id, comparing numeric id strings, and reading a
 * read flag from the message context. The sender and conversation checks ask the identifier's open
 * point service whether conversations are keyed by group, by the server's conversation id, or by
 * the two users' unique ids.
 */
package com.valdanor.pinduoduo.datasdk.service.util;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.router.Router;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class MsgHelper {
    /**
     * Millisecond time of the last id that was built. Together with appendSequence it keeps ids
     * distinct when several are built in the same millisecond or while the clock is behind. Both
     * are written only inside the synchronized createLocalMsgId.
     */
    private static volatile long lastLocalMsgTime = -1;
    private static volatile int appendSequence = 0;

    public synchronized static String createLocalMsgId() {
        String accountId = Router.build(ISDKOpenPointService.CHAT_SDK_OPEN_POINT_SERVICE).getModuleService(ISDKOpenPointService.class).getPddId();
        long curTime, lastTime;
        String localMsgId = "";
        curTime = System.currentTimeMillis();
        lastTime = lastLocalMsgTime;
        // When the clock has not moved past the last id, or has gone back, the last time is reused
        // and the sequence goes up. For example, two calls at 1000 ms join 1000 and 0, then 1000
        // and 1, in front of the account id.
        if (curTime <= lastTime) {
            curTime = lastLocalMsgTime;
            ++appendSequence;
            DataSdkLogger.info("MsgHelper", "createLocalMsgId, curTime <= lastTime, curTime = " + curTime + ", lastTime = " + lastTime + ", appendNumber = " + appendSequence);
        } else {
            appendSequence = 0;
        }
        lastLocalMsgTime = curTime;

        localMsgId = lastLocalMsgTime + String.valueOf(appendSequence) + accountId;
        DataSdkLogger.info("MsgHelper", "createLocalMsgId, localMsgId = " + localMsgId);
        try {
            // nameUUIDFromBytes is deterministic, so the same time, sequence and account id always
            // give the same id. UTF-8 is always supported, so the random fallback is not expected
            // to run.
            return UUID.nameUUIDFromBytes(localMsgId.getBytes("UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * For conversation-id identifiers, the open point service judges the sender id. Otherwise, if
     * the own id is unknown, the stored fromMe flag is inverted. If it is known, only a non-null
     * sender that differs from it counts as from others, so a null sender counts as own.
     */
    public static boolean isMessageFromOthers(String identifier, Message message) {
        String selfUniqueId = SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier);
        if (SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier)) {
            return SdkInstance.getInstance(identifier).getOpenPointService().isConvOppositeUid(identifier, message.getFromUniqueId());
        } else if (TextUtils.isEmpty(selfUniqueId)) {
            DataSdkLogger.info("MsgHelper", "msgNotMyself getUserId empty lstMessage.isFrom_me() " + message.getMessageExt().fromMe);
            return !message.getMessageExt().fromMe;
        } else {
            return message.getFromUniqueId() != null && !NullSafeOps.safeStringEquals(message.getFromUniqueId(), selfUniqueId);
        }
    }

    /**
     * Group identifiers use the recipient, and conversation-id identifiers use the id stored on
     * the message. One-to-one identifiers use the other party: if the own id is unknown, that is
     * the recipient for own messages and the sender otherwise; if it is known, getConvUniqueId
     * computes it.
     */
    public static String getConversationCid(String identifier, Message message) {
        if (SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierGroup(identifier)) {
            return message.getToUniqueId();
        } else if (SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier)) {
            return message.getMessageExt().convId;
        } else {
            String selfUniqueId = SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier);
            if (TextUtils.isEmpty(selfUniqueId)) {
                DataSdkLogger.info("MsgHelper", "getMsgCid getUserId empty lstMessage.isFrom_me() " + message.getMessageExt().fromMe);
                return message.getMessageExt().fromMe ? message.getToUniqueId() : message.getFromUniqueId();
            } else {
                return message.getConvUniqueId(selfUniqueId);
            }
        }
    }

    /**
     * An empty first id is never greater, not even than an empty second one. A non-empty first id
     * beats an empty second. Otherwise the ids compare as longs, so "10" beats "9" even though it
     * sorts before it as text.
     */
    public static boolean isIdGreaterThan(String id1, String id2) {
        if (TextUtils.isEmpty(id1)) {
            return false;
        } else if (TextUtils.isEmpty(id2)) {
            return true;
        } else {
            return SafeCalls.parseLongSafely(id1) > SafeCalls.parseLongSafely(id2);
        }
    }

    // Reads an int flag from the message context: 1 means true, 2 means false, anything else falls back to the default.
    public static boolean isMessageRead(Message message, String identifier, boolean defaultValue) {
        // A null anywhere along the chain (message, ext, context, or the entry for this
        // identifier) gives 0 and so returns the default.
        int readState = UnboxGuard.unboxInteger(ListStream.ofNullable(message).transform(Message::getMessageExt).transform(messageExt -> messageExt.context).transform(jsonObject -> jsonObject.get(identifier)).transform(JsonElement::getAsInt).orElse(0));
        if (readState == 1) {
            return true;
        } else if (readState == 2) {
            return false;
        }
        return defaultValue;
    }


}
