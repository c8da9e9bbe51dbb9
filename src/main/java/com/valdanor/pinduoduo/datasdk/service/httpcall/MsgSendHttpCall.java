/*
 * Sends one chat message to the server on behalf of an account. send builds a Request that carries
 * the chat type id and anti-content, then assembles the message JSON: sender, receiver or
 * conversation id, type, client message id, an optional quoted message and context, and
 * type-specific content. postSend posts the Request to the send-message path. The reply's result
 * object is converted into a Response holding msgId, ts and signature.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.defaultImpl.message.DefaultMessage;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.IHttpCallService;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.router.Router;

public class MsgSendHttpCall {

    /**
     * The callback receives a Response only when the reply contains a result element; otherwise it
     * gets onError("-1", null), and transport errors pass through with their own code and data.
     */
    public static void send(Message message, String accountId,
                            final RequestCallback<Response> callback) {

        Request request = new Request();
        request.chatTypeId = SdkInstance.getInstance(accountId).getOpenPointService().getChatTypeId(accountId);
        request.antiContent = fetchAntiContent();

        JsonObject messageJson = new JsonObject();
        // The sender is always described as a user object, whatever form is chosen for the
        // receiver below.
        messageJson.add("from", toUserJson(message.getFromUniqueId()));

        // The conversation id replaces the "to" user only when the message carries a non-empty
        // convId and the account uses identifier conv ids; otherwise "to" is built from
        // getToUniqueId.
        if (!TextUtils.isEmpty(message.getMessageExt().convId) && SdkInstance.getInstance(accountId).getOpenPointService().isIdentifierConvId(accountId)) {
            request.convId = message.getMessageExt().convId;
        } else {
            messageJson.add("to", toUserJson(message.getToUniqueId()));
        }

        messageJson.addProperty("type", message.getType());

        messageJson.addProperty("client_msg_id", message.getClientMsgId());

        if (message.getMessageExt().quoteMsg != null) {
            // The quote is converted to a DefaultMessage and its own quoteMsg is cleared, so only
            // one level of quoting is sent.
            Message quoteMsg = JsonUtil.convert(message.getMessageExt().quoteMsg, DefaultMessage.class);
            quoteMsg.getMessageExt().quoteMsg = null;

            // Round-tripping through a JSON string turns the RemoteMessage form into a JsonObject
            // that can be added under quote_msg.
            messageJson.add("quote_msg", JsonUtil.fromJson(
                    JsonUtil.toJson(MessageConvert.toRemoteMessage(quoteMsg))
                    , JsonObject.class));
        }

        if (message.getMessageExt().context != null) {
            messageJson.add("context", message.getMessageExt().context);
        }

        // type 0 carries its text as "content"; other types send their info object
        if (message.getType() == 0) {
            messageJson.addProperty("content", JsonHelper.getString(message.getInfo(), "content"));
        } else {
            messageJson.add("info", message.getInfo());
            // Type 1 also sends messageExt.content next to info when it is non-empty; for example,
            // type 1 with content "hi" sends both, while type 2 sends info only.
            if (message.getType() == 1 && !TextUtils.isEmpty(message.getMessageExt().content)) {
                messageJson.addProperty("content", message.getMessageExt().content);
            }
        }

        request.message = messageJson;

        postSend(accountId, request, new RequestCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                handleResult(data);
            }

            @Override
            public void onError(String error, Object data) {
                callback.onError(error, data);
                DataSdkLogger.error("MsgSendHttpCall", "error " + JsonUtil.toJson(error));
            }

            void handleResult(JsonObject result) {
                if (result == null || JsonHelper.getElement(result, "result") == null) {
                    DataSdkLogger.error("MsgSendHttpCall", "result null");
                    callback.onError("-1", null);
                    return;
                }

                Response response = JsonUtil.convert(JsonHelper.getElement(result, "result"),
                        Response.class);
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Decodes a unique id into the host_id, uid and user_type fields used for both from and to.
     */
    private static JsonObject toUserJson(String uniqueId) {
        JsonObject object = new JsonObject();
        User user = User.decodeToUser(uniqueId);
        object.addProperty("host_id", user.getHostId());
        object.addProperty("uid", user.getUid());
        object.addProperty("user_type", user.getUserType());
        return object;
    }

    private static void postSend(String accountId, Request request, RequestCallback<JsonObject> callback) {
        IHttpCallService httpCallService = Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class);
        // 发送消息
        String sendMessage = httpCallService.getCallApi().getSendMessagePath();
        httpCallService.post(accountId, sendMessage, JsonUtil.toJson(request), callback);
        DataSdkLogger.info("MsgSendHttpCall", "send message  params " + JsonUtil.toJson(request));
    }

    /**
     * Anti-content is read from the open-point service through the router, fresh for each send.
     */
    private static String fetchAntiContent() {
        return Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).getAntiContent();
    }

    /**
     * POST body for sending; message holds the JSON assembled in send.
     */
    public static class Request {

        public String convId;

        public int chatTypeId;

        public String antiContent;

        public JsonObject message;

        public JsonObject context;


    }

    /**
     * Filled from the reply's result element by JsonUtil.convert and handed to the caller's
     * onSuccess.
     */
    public static class Response {

        public String msgId;

        public long ts;

        public String signature;
    }

}
