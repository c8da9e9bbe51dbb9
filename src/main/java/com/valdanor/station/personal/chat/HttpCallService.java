/*
 * Implements the data SDK's HTTP contract for sync and generic post calls. Requests go through the
 * app's request helper with chat headers, and outcomes are relayed to the SDK's callback.
 * getChatHeader reads the login session on every call, so each request carries the token current
 * at that moment. syncHttpCall turns its request into a JSON string and sends it through post.
 */
package com.valdanor.station.personal.chat;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.service.IHttpCallService;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GroupResponse;
import com.valdanor.pinduoduo.datasdk.sync.SyncDataFromRemote;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实现HTTP请求接口
 */
public class HttpCallService implements IHttpCallService {

    private static final String TAG = "HttpCallService";

    /**
     * Returns a new map on each call, so adding entries for one request does not affect another.
     */
    public static Map<String, String> getChatHeader() {
        Map<String, String> httpHeaders = new HashMap<>();
        // The access token is taken from the current login info when the headers are built, not
        // cached.
        NullSafeOps.safeMapPut(httpHeaders, "Access-Token", AppSession.getInstance().getLoginInfo().getAccessToken());
        NullSafeOps.safeMapPut(httpHeaders, "User-Type", "25");
        return httpHeaders;
    }

    @Override
    public JsonObject blockGetHistoryMessageCall(String uniqueId, String uniqueType, String end, String begin) {
        return null;
    }

    @Override
    public void deleteGroupMemberHttpCall(String uniqueId, String s1, List<String> list, RequestCallback<Boolean> requestCallback) {

    }

    @Override
    public void groupHttpCall(String uniqueId, String uniqueType, RequestCallback<GroupResponse.GroupInfoResponse> callback) {

    }

    @Override
    public void groupMemberHttpCall(String uniqueId, String uniqueType, RequestCallback<List<GroupResponse.GroupMemberResponse>> requestCallback) {

    }

    @Override
    public void modifyGroupNameHttpCall(String uniqueId, String name, String s1, RequestCallback<Boolean> requestCallback) {

    }

    @Override
    public void post(String key, String url, String body, final RequestCallback<JsonObject> callback) {
        // The body string is sent as given, the second argument is passed as null, and headers are
        // rebuilt for this request.
        RequestUtil.postWithBody(url, null, body, getChatHeader(), new JsonCallback<JsonObject>() {
            @Override
            public void onFailure(int httpCode, String error) {
                // The error text becomes the message and the HTTP status code is passed as the
                // extra object.
                callback.onError(error, httpCode);
            }

            @Override
            public void onSuccess(int httpCode, JsonObject result) {
                // Only the parsed JSON reaches the SDK callback; the HTTP code is not forwarded on
                // success.
                onJsonSuccess(httpCode, (JsonObject) result);
            }

            public void onJsonSuccess(int httpCode, JsonObject json) {
                callback.onSuccess(json);
            }
        });
    }

    @Override
    public void quitGroupHttpCall(String uniqueId, String s1, RequestCallback<Boolean> requestCallback) {

    }

    @Override
    public void syncHttpCall(String url, SyncDataFromRemote.SyncRequest syncRequest, RequestCallback<JsonObject> requestCallback) {
        // The sync request is serialized with JsonUtil and posted with no key.
        post(null, url, JsonUtil.toJson(syncRequest), requestCallback);
    }
}
