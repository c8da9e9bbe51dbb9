/*
 * Marks a conversation as read up to a given message for one account. markRead fills a Request,
 * keyed by conversation id or by the decoded user, and sets the account's chat type id.
 * postMarkRead posts the Request as JSON to the mark-read path taken from the routed HTTP service.
 * The reply is reduced to true, or to an error callback.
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

public class ConvMarkReadHttpCall {

    /**
     * Account whose SdkInstance supplies the open-point settings and on whose behalf the post is
     * made.
     */
    private String accountId;

    public ConvMarkReadHttpCall(String accountId) {
        this.accountId = accountId;
    }

    private void postMarkRead(Request request, RequestCallback<JsonObject> callback) {
        // The service and its CallApi are resolved on each request, so a replaced path takes
        // effect on the next call.
        IHttpCallService httpCallService = Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class);
        String markReadPath = httpCallService.getCallApi().getMarkReadPath();
        httpCallService.post(accountId, markReadPath, JsonUtil.toJson(request), callback);
        DataSdkLogger.info("ConvMarkReadHttpCall", "/openapi/prairie/chat/conv/markRead params " + JsonUtil.toJson(request));
    }

    /**
     * Success requires a non-null reply whose success flag is true; otherwise onError("-1", null)
     * is called, while transport errors keep the service's own error code and data.
     */
    public void markRead(String convId, String msgId, final RequestCallback<Boolean> callback) {
        final Request request = new Request();
        // When the account uses identifier conversation ids, convId is sent as is; otherwise it is
        // decoded into a User and sent as convUser.
        if (SdkInstance.getInstance(accountId).getOpenPointService().isIdentifierConvId(accountId)) {
            request.convId = convId;
        } else {
            request.convUser = User.decodeToUser(convId);
        }
        request.msgId = msgId;
        request.chatTypeId = SdkInstance.getInstance(accountId).getOpenPointService().getChatTypeId(accountId);
        postMarkRead(request, new RequestCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                handleResult(data);
            }

            @Override
            public void onError(String error, Object data) {
                callback.onError(error, data);
                DataSdkLogger.error("ConvMarkReadHttpCall", "error " + JsonUtil.toJson(error));
            }

            void handleResult(JsonObject result) {
                if (result == null || !JsonHelper.getBoolean(result, "success")) {
                    DataSdkLogger.error("ConvMarkReadHttpCall", "result null");
                    callback.onError("-1", null);
                    return;
                }

                callback.onSuccess(true);
            }
        });
    }

    /**
     * JSON body for the mark-read post; exactly one of convId and convUser is set by markRead.
     */
    public static class Request {
        public String convId;

        public User convUser;

        public String msgId;

        public int chatTypeId;

    }

}
