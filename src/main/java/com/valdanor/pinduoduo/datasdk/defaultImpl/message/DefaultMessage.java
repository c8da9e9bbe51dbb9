package com.valdanor.pinduoduo.datasdk.defaultImpl.message;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;

/**
 * The message of any type that has no class of its own, and the base of the typed ones: it needs
 * no preparation before sending, keeps the remote message's info as it comes, and sums itself up
 * by its text content.
 */
public class DefaultMessage extends Message {

    @Override
    public void prepare(String identifier, RequestCallback<Message> listener) {
        if (listener != null) {
            listener.onSuccess(this);
        }
    }

    @Override
    public JsonObject convertRemoteMsg(RemoteMessage remoteMessage) {
        return remoteMessage == null ? null : remoteMessage.getInfo();
    }

    @Override
    public String parseSummary() {
        MessageExt ext = getMessageExt();
        return ext == null || ext.content == null ? "" : ext.content;
    }

    @Override
    public boolean showNameOnConversation() {
        return false;
    }

    @Override
    public boolean showUnread() {
        return true;
    }
}
