/*
 * Asks the server to mark a conversation as deleted for one account, optionally naming a message.
 * deleteConv builds a Request, names the conversation either by id or by its decoded user
 * depending on an account-level open-point setting, and passes it to postMarkDelete.
 * postMarkDelete serializes the Request as JSON and posts it to the mark-delete path. The JSON
 * reply is then reduced to a single boolean result for the caller.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.service.IHttpCallService;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.router.Router;

public class ConvDeleteHttpCall {

    /**
     * Account this caller acts for; it selects the SdkInstance, its open-point settings and the
     * account passed to each post.
     */
    private String accountId;

    public ConvDeleteHttpCall(String accountId) {
        this.accountId = accountId;
    }

    private void postMarkDelete(Request request, RequestCallback<JsonObject> callback) {

        // The HTTP service is looked up through the router on every call instead of being kept in
        // a field.
        IHttpCallService httpCallService = Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class);
        String path = httpCallService.getCallApi().getMarkDeletePath();
        httpCallService.post(accountId, path, JsonUtil.toJson(request), callback);
        DataSdkLogger.info("ConvDeleteHttpCall", "/api/prairie/chat/conv/mark_delete params " + JsonUtil.toJson(request));
    }

    /**
     * The callback gets true only when the reply is non-null and its success flag is true; a null
     * reply or a false flag calls onError("-1", null), and transport errors are forwarded with
     * their own code and data.
     */
    public void deleteConv(String convId, String msgId, boolean keepConv, final RequestCallback<Boolean> callback) {

        final Request request = new Request();
        // Only one of convId and convUser is filled, and the choice depends on the account's
        // setting, not on the convId value itself.
        if (SdkInstance.getInstance(accountId).getOpenPointService().isIdentifierConvId(accountId)) {
            request.convId = convId;
        } else {
            request.convUser = User.decodeToUser(convId);
        }
        request.msgId = msgId;
        request.chatTypeId = SdkInstance.getInstance(accountId).getOpenPointService().getChatTypeId(accountId);
        request.keepConv = keepConv;
        postMarkDelete(request, new RequestCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                handleResult(data);
            }

            @Override
            public void onError(String error, Object data) {
                callback.onError(error, data);
                DataSdkLogger.error("ConvDeleteHttpCall", "error " + JsonUtil.toJson(error));
            }

            void handleResult(JsonObject result) {
                if (result == null || !JsonHelper.getBoolean(result, "success")) {
                    DataSdkLogger.error("ConvDeleteHttpCall", "result null");
                    callback.onError("-1", null);
                    return;
                }

                callback.onSuccess(true);
            }
        });
    }

    /**
     * Serialized with JsonUtil.toJson as the POST body; the conversation field left unset by
     * deleteConv stays null.
     */
    public static class Request {
        public String convId;

        public User convUser;

        public String msgId;

        public boolean keepConv;

        public int chatTypeId;
    }

}
