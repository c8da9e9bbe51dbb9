/*
 * Receives pushes for one business type, handled in the main process with backup processing
 * enabled. Each non-empty body goes to the data sync layer, and then a "message_chat_push"
 * notification is broadcast through the message center. A null message is reported as unhandled.
 * Every other message, including one with an empty body, is reported as handled.
 */
package com.valdanor.station.personal.chat;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.datasdk.sync.SyncPushManager;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

@TitanHandler(biztypes = {270011}, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class ChatTitanPushHandler implements ITitanPushHandler {
    @Override
    public boolean handleMessage(TitanPushMessage message) {
        if (message == null) {
            return false;
        }
        String msgBody = message.msgBody;
        Logger.i("ChatTitanPushHandler", "handleMessage bizType: %d, subBizType: %d, msgBody: %s", message.bizType, message.subBizType, msgBody);
        // Null or empty bodies are logged but neither synced nor broadcast.
        if (!TextUtils.isEmpty(msgBody)) {
            // The body reaches the sync manager before the broadcast is sent.
            SyncPushManager.getInstance().onPush(msgBody);
            MessageCenter2.getInstance().sendMessage(new JsonMessage("message_chat_push"));
        }
        return true;
    }
}
