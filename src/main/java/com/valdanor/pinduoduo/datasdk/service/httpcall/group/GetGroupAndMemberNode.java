/*
 * Fetches a group's info through the routed HTTP call service, then decides whether the locally
 * stored member list can be reused or the members must be fetched again. The group-info callback
 * moves the work onto an IO pool task. There, handleGroupInfo compares the local group's version
 * and member count with the response. If the local copy is current, stored members are converted
 * into response objects. Otherwise a second HTTP call fetches the members and reorders them so
 * that role type 1 comes first. Either path ends in one onSuccess carrying the group info and a
 * flag saying whether members came from the server; errors from either call go straight to the
 * caller.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall.group;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.model.Group;
import com.valdanor.pinduoduo.datasdk.model.GroupMember;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.service.IHttpCallService;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GroupResponse.GroupInfoResponse;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GroupResponse.GroupMemberResponse;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GroupResponse.GroupPinyinResponse;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.List;

public class GetGroupAndMemberNode {
    private Context context;
    /**
     * Selects the SdkInstance whose sync services are read, and is passed as the second argument
     * to both HTTP calls.
     */
    private String uid;

    public GetGroupAndMemberNode(Context context, String uid) {
        this.context = context;
        this.uid = uid;
    }

    /**
     * The result is asynchronous: requestCallback fires later, either from the IO pool task or
     * from the member call's callback, never before this method returns through the local path.
     */
    public void getGroupAndMember(String groupUid, RequestCallback<GetGroupAndMemberResponse> requestCallback) {
        Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class).groupHttpCall(groupUid, uid, new RequestCallback<GroupInfoResponse>() {
            @Override
            public void onSuccess(GroupInfoResponse data) {
                onGroupInfo(data);
            }

            public void onGroupInfo(GroupInfoResponse response) {
                // handleGroupInfo reads the local database, so it runs on the IO pool and not on
                // whatever thread delivered the HTTP callback.
                ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "GetGroupAndMemberNode#getGroupAndMember", () ->
                        handleGroupInfo(response, groupUid, requestCallback)
                );
            }

            @Override
            public void onError(String errorCode, Object data) {
                requestCallback.onError(errorCode, data);
            }

        });
    }

    private void handleGroupInfo(GroupInfoResponse response, String groupUid, RequestCallback<GetGroupAndMemberResponse> requestCallback) {
        DataSdkLogger.info("GetGroupAndMemberNode", "response: " + JsonUtil.toJson(response));
        Group localGroup = SdkInstance.getInstance(uid).getGroupSyncService().getGroup(groupUid);

        // Local members are reused only when the group exists locally, its version is at least the
        // remote one, and the member counts agree. Example: with local version 5, remote version 5
        // and 20 members on both sides, the members are reused; if the remote memberCount is 21,
        // they are fetched again.
        if (localGroup != null && localGroup.getGroupExt().version >= response.version && !needsMemberRefresh(localGroup, response.memberCount)) {
            List<GroupMember> localMembers = SdkInstance.getInstance(uid).getUserSyncService().queryGroupMembers(groupUid, localGroup.getGroupMembers());
            // Overwrites memberInfos on the same response object the server returned, so the
            // caller receives one object holding both the group info and the members.
            response.memberInfos = convertMembers(localMembers);
            requestCallback.onSuccess(new GetGroupAndMemberResponse(response, false));
            return;
        }

        Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class).groupMemberHttpCall(groupUid, uid, new RequestCallback<List<GroupMemberResponse>>() {
            @Override
            public void onSuccess(List<GroupMemberResponse> data) {
                onMemberList(data);
            }

            public void onMemberList(List<GroupMemberResponse> members) {
                response.memberInfos = buildMemberInfos(members);
                requestCallback.onSuccess(new GetGroupAndMemberResponse(response, true));
            }

            @Override
            public void onError(String errorCode, Object data) {
                requestCallback.onError(errorCode, data);
            }
        });
    }

    /**
     * Builds the list in two passes: first every member with role 1, then every other member, each
     * pass keeping the server's order. Roles [0,1,0,1] for a,b,c,d become b,d,a,c. The two
     * predicates are complements, so each member appears exactly once.
     */
    private List<GroupMemberResponse> buildMemberInfos(List<GroupMemberResponse> remoteMembers) {
        List<GroupMemberResponse> members = new ArrayList<>();
        members.addAll(ListStream.of(remoteMembers).filter(GetGroupAndMemberNode::isAdminMember).toList());
        members.addAll(ListStream.of(remoteMembers).filter(GetGroupAndMemberNode::isNormalMember).toList());
        return members;
    }

    /**
     * Queries the local members again and treats a null list as zero members. Any difference from
     * the server's memberCount, in either direction, forces a remote refresh and is logged.
     */
    private boolean needsMemberRefresh(Group localGroup, int remoteMemberCount) {
        if (localGroup == null) {
            return true;
        }
        List<GroupMember> localMembers = SdkInstance.getInstance(uid).getUserSyncService().queryGroupMembers(localGroup.getGroupId(), localGroup.getGroupMembers());
        int localLength = localMembers != null ? NullSafeOps.safeListSize(localMembers) : 0;
        if (localLength != remoteMemberCount) {
            DataSdkLogger.infoWithArgs("GetGroupAndMemberNode", "memberCountNotEqual local %s remote %s", localLength, remoteMemberCount);
        }
        return localLength != remoteMemberCount;
    }

    private List<GroupMemberResponse> convertMembers(List<GroupMember> members) {
        return ListStream.of(members).map(GetGroupAndMemberNode::toMemberResponse).toList();
    }

    /**
     * Identity fields (uid, hostId, userType) come from decoding the member's unique id into a
     * User. The pinyin fields are JSON strings parsed into lists, and the group role string is
     * parsed to an int through parseIntSafely.
     */
    private static GroupMemberResponse toMemberResponse(GroupMember member) {
        GroupMemberResponse result = new GroupMemberResponse();
        User user = User.decodeToUser(member.getUniqueId());
        result.setUid(user.getUid());
        result.setHostId(user.getHostId());
        result.setUserType(user.getUserType());
        result.nickname = member.getUserNick();
        result.pinYinNickName = JsonUtil.fromJsonList(member.getGroupExt().userNickPinyin, GroupPinyinResponse.class);
        result.name = member.getRemarkName();
        result.pinYinName = JsonUtil.fromJsonList(member.getPingYin(), GroupPinyinResponse.class);
        result.avatar = member.getAvatar();
        result.roleType = SafeCalls.parseIntSafely(member.getGroupRole());
        return result;
    }

    private static boolean isNormalMember(GroupMemberResponse member) {
        // roleType is an int, so the concatenation is never null and this is the same test as
        // roleType != 1.
        return !NullSafeOps.safeStringEquals("1", "" + member.roleType);
    }

    private static boolean isAdminMember(GroupMemberResponse member) {
        return NullSafeOps.safeStringEquals("1", "" + member.roleType);
    }

    /**
     * needUpdateGroupMember is true only when the members came from the member HTTP call, and
     * false when they were rebuilt from local storage.
     */
    public static class GetGroupAndMemberResponse {
        public boolean needUpdateGroupMember;
        public GroupInfoResponse response;

        public GetGroupAndMemberResponse(GroupInfoResponse response, boolean needUpdateGroupMember) {
            this.response = response;
            this.needUpdateGroupMember = needUpdateGroupMember;
        }


    }


}
