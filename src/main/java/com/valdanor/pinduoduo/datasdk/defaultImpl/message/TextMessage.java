package com.valdanor.pinduoduo.datasdk.defaultImpl.message;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

/**
 * A text message (type 0): its text is the info's "content", which is what the server sends and
 * takes for this type.
 */
public class TextMessage extends DefaultMessage {

    /**
     * Sends text from fromUniqueId to toUniqueId (of host hostId) for the identifier: the message
     * is stored and listed at once, then sent.
     */
    public static void sendText(String identifier, String hostId, String fromUniqueId, String toUniqueId,
            String text, JsonObject context, JsonObject quoteMsg) {
        DataSdkLogger.info("TextMessage", "sendText to host " + hostId);
        JsonObject info = new JsonObject();
        info.addProperty("content", text);
        Message message = createMessage(identifier, 0, null, fromUniqueId, toUniqueId, info);
        message.getMessageExt().context = context;
        message.getMessageExt().quoteMsg = quoteMsg;
        SdkInstance.getInstance(identifier).getMessageSyncService().sendMessage(message);
    }

    @Override
    public JsonObject convertRemoteMsg(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return null;
        }
        JsonObject info = remoteMessage.getInfo() == null ? new JsonObject() : remoteMessage.getInfo();
        if (!info.has("content") && remoteMessage.getContent() != null) {
            info.addProperty("content", remoteMessage.getContent());
        }
        return info;
    }

    @Override
    public String parseSummary() {
        return JsonHelper.getString(getInfo(), "content");
    }
}
