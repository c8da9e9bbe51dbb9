/*
 * Bridges Inbox consumers onto Titan push dispatch. Registering an Inbox stores it under its type
 * in a static map and registers one shared PushHandler for that type with Titan. When a push
 * arrives, the handler looks the inbox up by the message's bizType, copies the push into a new
 * InboxMessage and hands it to that inbox. The map is the only state shared between registration
 * and delivery, so a push reaches an inbox only while its type is registered here.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.inbox.Inbox;
import com.valdanor.basiccomponent.titan.inbox.InboxMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 为了兼容老版本inbox长链而实现的推送处理器，注册时自动注册对应类型的处理器，预处理后再传给inbox处理
 */
public class InboxPushOld2NewCompat {
    private static final String logTag = "InboxPushOld2NewCompat";

    /**
     * bizType to Inbox, one inbox per type; a second registerInbox for the same type replaces the
     * earlier inbox.
     */
    private static ConcurrentHashMap<Integer, Inbox> inboxes = new ConcurrentHashMap<>();
    private static PushHandler pushHandler = new PushHandler();

    public static void registerInbox(int type, Inbox inbox) {
        Logger.i(logTag, "registerInbox type:%d, inbox:%s", type, inbox);

        if (inbox == null) {
            Logger.e(logTag, "registerInbox type:%d, but inbox null", type);
            return;
        }

        // The conversion is an identity mapping, so the same number keys both this map and the
        // Titan registration.
        type = PushTypeMap.inboxType2BizType(type);
        NullSafeOps.safeConcurrentMapPut(inboxes, type, inbox);
        Titan.registerTitanPushHandler(type, pushHandler);

    }

    public static void unregisterInbox(int type, Inbox inbox) {
        Logger.i(logTag, "unregisterInbox type:%d, inbox:%s", type, inbox);

        type = PushTypeMap.inboxType2BizType(type);
        inboxes.remove(type);
        // This clears every text handler on this bizType in the dispatcher, not only the shared
        // one this class added.
        TitanPushDispatcher.unregisterAllHandlers(type);
    }

    private static class PushHandler implements ITitanPushHandler {

        @Override
        public boolean handleMessage(TitanPushMessage msg) {
            if (msg == null) {
                return false;
            }

            // The lookup happens at delivery time, so a push that arrives after unregisterInbox
            // finds nothing and returns false.
            Inbox inbox = (Inbox) NullSafeOps.safeConcurrentMapGet(inboxes, msg.bizType);
            if (inbox == null) {
                Logger.e(logTag, "handleMessage type:%d, but inbox null", msg.bizType);
                return false;
            }

            InboxMessage inboxMsg = new InboxMessage();
            int type = PushTypeMap.bizType2InboxType(msg.bizType);
            // bizType maps to the same number, so a bizType of 0 or less is logged and leaves the
            // InboxMessage type unset; the message is still delivered.
            if (type > 0) {
                inboxMsg.setType(type);
            } else {
                Logger.e(logTag, "handleMessage type:%d, bizType:%d not found", type, msg.bizType);
            }
            inboxMsg.setSubType(msg.subBizType);
            // Every message bridged from a push gets the fixed offset -1.
            inboxMsg.setOffset(-1L);
            inboxMsg.setContent(msg.msgBody);

            inbox.didReceiveMessage(inboxMsg);
            // Returns true once the message has been handed to the inbox, whatever the inbox then
            // does with it.
            return true;
        }
    }
}
