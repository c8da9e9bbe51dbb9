/*
 * Routed contract for chat messaging used from other modules: group member search, conversation
 * lists, group creation and group id encoding. Several overloads have default bodies, so an
 * implementation overrides only what it supports.
 */
package com.valdanor.pinduoduo.service.message;

import com.valdanor.pinduoduo.foundation.Callback;
import com.valdanor.pinduoduo.foundation.DataCallback;
import com.valdanor.router.ModuleService;

import java.util.ArrayList;
import java.util.List;

public interface IMsgExternalService extends ModuleService {

    String ROUTE_APP_CHAT_MESSAGE_SERVICE = "route_app_chat_message_service";

    /**
     * 查询群成员
     */
    void queryGroupMember(String keyword, Callback<List<SearchResultEntity>> callback);

    /**
     * 获取会话列表
     *
     * @param type 分组类型
     * @return 会话列表
     */
    List<ConversationEntity> getConversationList(int type);

    /**
     * By default both arguments are ignored and a new empty list is returned.
     */
    default List<ConversationEntity> getConversationList(int chatGroupType, boolean useTimingCache) {
        return new ArrayList<>();
    }

    void createGroup(List<String> users, DataCallback<Boolean> callback);

    /**
     * By default this does nothing and never invokes the callback, and the same holds for the two
     * longer overloads below.
     */
    default void createGroup(List<String> users, String destinationId, String destinationTypeId, DataCallback<Boolean> callback) {

    }


    default void createGroup(List<String> users, String groupName, String destinationId, String destinationTypeId, DataCallback<Boolean> callback) {

    }

    default void createGroup(List<String> users, String groupName, String destinationId, String destinationTypeId, String appId, DataCallback<Boolean> callback) {

    }

    /**
     * By default a non-null callback is answered at once with fixed arguments, and no group is
     * created.
     */
    default void createGroupAndCode(DataCallback<Boolean> callback){

        if (callback != null){
            callback.onResult("", null);
        }
    }

    /**
     * By default the id is returned unchanged, as decryptGroupId also does, so a round trip gives
     * back the original id.
     */
    default String encryptGroupId(String groupId) {
        return groupId;
    }


    default String decryptGroupId(String groupId) {
        return groupId;
    }

    void createGroupResult(List<String> users, DataCallback<String> callback);

    default void refreshUserInfo(List<UserInfoEntity> userInfoEntities) {

    }
}
