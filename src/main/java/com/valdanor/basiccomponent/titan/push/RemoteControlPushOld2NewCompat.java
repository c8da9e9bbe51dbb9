/*
 * Routes Titan text pushes to handlers keyed by legacy action id. Registering an action id
 * converts it to a bizType and attaches one shared PushHandler to that bizType. On arrival the
 * handler converts the bizType back to an action id and passes the text body to
 * TitanUnicastActionProvider, returning its result. Ids outside the legacy table pass through both
 * conversions unchanged.
 */
package com.valdanor.basiccomponent.titan.push;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.core.log.Logger;

/**
 * 为了兼容老版本关于RemoteControlPush长链而实现的推送处理器，
 * 处理内部封装无法直接使用新版本TitanPush提供的推送；
 */
public class RemoteControlPushOld2NewCompat {

    private static final String logTag = "RemoteControlPushCompat";

    private static PushHandler pushHandler = new PushHandler();

    public static void registerActionHandler(int actionId) {
        // Example: actionId 1 registers on bizType 14, and a push on bizType 14 later converts
        // back to actionId 1.
        int bizType = PushTypeMap.actionId2BizType(actionId);
        Logger.i(logTag, "register actionId:%d, bizType:%d", actionId, bizType);
        Titan.registerTitanPushHandler(bizType, pushHandler);
    }

    public static void unregisterActionHandler(int actionId) {
        int bizType = PushTypeMap.actionId2BizType(actionId);
        Logger.i(logTag, "unregister actionId:%d, bizType:%d", actionId, bizType);
        Titan.unregisterAllTitanPushHandler(bizType);
    }

    private static class PushHandler implements ITitanPushHandler {

        @Override
        public boolean handleMessage(TitanPushMessage msg) {
            // A missing message or empty body is rejected here, so the action provider is never
            // called for it.
            if (msg == null || TextUtils.isEmpty(msg.msgBody)) {
                Logger.e(logTag, "handleMessage but msg empty");
                return false;
            }

            int actionId = PushTypeMap.bizType2ActionId(msg.bizType);
            Logger.i(logTag, "handleMessage actionId:%d, bizType:%d", actionId, msg.bizType);
            return TitanUnicastActionProvider.handleMessageText(actionId, msg.msgBody);
        }
    }
}
