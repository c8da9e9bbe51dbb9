/*
 * Declares the network calls made by the data SDK, which is obtained as a router global service
 * under the name in CHAT_SDK_HTTP_CALL_SERVICE. The history fetch returns its JsonObject directly,
 * so it blocks the calling thread. Group info, member list, sync, group edits and generic posts
 * report their results through a RequestCallback instead.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.service.httpcall.CallApi;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GroupResponse;
import com.valdanor.pinduoduo.datasdk.sync.SyncDataFromRemote;
import com.valdanor.router.GlobalService;

import java.util.List;

public interface IHttpCallService extends GlobalService {

    String CHAT_SDK_HTTP_CALL_SERVICE = "chat_sdk_http_call_service";

    JsonObject blockGetHistoryMessageCall(String token, String opponentUniqueId, String time, String dir);

    void groupHttpCall(String token, String groupId, RequestCallback<GroupResponse.GroupInfoResponse> callback);

    void groupMemberHttpCall(String token, String groupId, RequestCallback<List<GroupResponse.GroupMemberResponse>> callback);

    void syncHttpCall(String mailId, SyncDataFromRemote.SyncRequest request, RequestCallback<JsonObject> callback);

    void modifyGroupNameHttpCall(String token, String groupId, String name, RequestCallback<Boolean> callback);

    void quitGroupHttpCall(String token, String groupId, RequestCallback<Boolean> callback);

    void deleteGroupMemberHttpCall(String token, String groupId, List<String> memberUniqueIds, RequestCallback<Boolean> callback);

    void post(String url, String jsonObjStr, String token, RequestCallback<JsonObject> callback);

    /**
     * Each call builds a new anonymous CallApi that overrides nothing. An implementation can
     * override this method to supply its own.
     */
    default CallApi getCallApi() {
        return new CallApi() {
        };
    }
}
