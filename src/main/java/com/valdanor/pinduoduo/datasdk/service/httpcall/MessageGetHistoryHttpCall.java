/*
 * Fetches one page of up to 50 history messages for a conversation and returns them as
 * RemoteMessage objects. getHistoryMessages builds a Request and sends it through requestHistory
 * to the HTTP service's blocking history call, which returns the reply directly. It then walks
 * result.data, converting each entry's message object and marking it as history. A null reply, or
 * one without result, yields an empty list.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.service.IHttpCallService;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.List;

public class MessageGetHistoryHttpCall {

    /**
     * Account used to look up the SdkInstance settings and passed to the history call.
     */
    private String accountId;

    public MessageGetHistoryHttpCall(String accountId) {
        this.accountId = accountId;
    }

    /**
     * conKey is handed to the service unchanged; the reply is returned from the call itself, so
     * the caller waits on its own thread for it.
     */
    private JsonObject requestHistory(Request request, String conKey) {
        DataSdkLogger.info("MessageGetHistoryHttpCall", "get_history_message params " + JsonUtil.toJson(request));
        IHttpCallService httpCallService = Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class);
        String historyMessage = httpCallService.getCallApi().getHistoryMessagePath();
        return httpCallService.blockGetHistoryMessageCall(accountId, conKey, historyMessage, JsonUtil.toJson(request));
    }

    /**
     * Each array element is expected to hold a message object; every converted message is marked
     * with history flag "1" and appended in the array's order.
     */
    private static void addMessages(List<RemoteMessage> items, JsonArray resultData) {
        for (int i = 0; i < resultData.size(); i++) {
            JsonElement msgEl = JsonHelper.getJsonElement(resultData.get(i), "message");
            RemoteMessage message = JsonUtil.convert(msgEl, RemoteMessage.class);
            message.setHistoryMessage("1");
            items.add(message);
        }
    }

    private static JsonElement getData(JsonObject jsonObject) {
        return jsonObject.get("data");
    }

    private static JsonElement getResult(JsonObject o) {
        return o.get("result");
    }

    /**
     * The page size is fixed at 50 and startMsgId is parsed to a long with NumberUtils2. For
     * example, with identifier conv ids off, a convId that decodes to uid u and user type "2"
     * sends convUid u and convUserType 2 instead of convId.
     */
    public List<RemoteMessage> getHistoryMessages(String convId, String startMsgId, String conKey) {
        Request request = new Request();
        request.chatTypeId = SdkInstance.getInstance(accountId).getOpenPointService().getChatTypeId(accountId);
        User user = User.decodeToUser(convId);
        if (SdkInstance.getInstance(accountId).getOpenPointService().isIdentifierConvId(accountId)) {
            request.convId = convId;
        } else {
            request.convUid = user.getUid();
            request.convUserType = NumberUtils2.parseInt(user.getUserType());
        }

        request.startMsgId = NumberUtils2.parseLong(startMsgId);

        request.size = 50;
        JsonObject result = requestHistory(request, conKey);
        // Only the presence of the result element is checked before the stream unwraps it.
        if (result == null || JsonHelper.getElement(result, "result") == null) {
            DataSdkLogger.error("MessageGetHistoryHttpCall", "result null or failed");
            return new ArrayList<>();
        }

        List<RemoteMessage> remoteMessages = new ArrayList<>();
        // ListStream wraps the single reply; the chain unwraps result, then data as an array, and
        // addMessages fills remoteMessages in place.
        ListStream.of(result)
                .map(MessageGetHistoryHttpCall::getResult)
                .map(JsonElement::getAsJsonObject)
                .map(MessageGetHistoryHttpCall::getData)
                .map(JsonElement::getAsJsonArray)
                .forEach(messages -> addMessages(remoteMessages, messages));

        return remoteMessages;
    }

    /**
     * JSON body for the history call; either convId or the convUid and convUserType pair is
     * filled, matching the branch in getHistoryMessages.
     */
    public static class Request {
        public int chatTypeId;
        public String convId;
        public String convUid;
        public int convUserType;
        public long startMsgId;
        public int size;
    }
}
