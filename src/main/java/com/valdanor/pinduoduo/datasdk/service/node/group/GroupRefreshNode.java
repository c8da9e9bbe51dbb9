/*
 * Keeps one account's locally stored groups, and the matching conversations, in step with two
 * sources: a group-and-member response fetched over HTTP, and group instruction payloads. refresh
 * starts the request. On success it hands the response to an IO task. That task checks that the
 * account is still a member, rebuilds the group, optionally replaces member records, renames the
 * conversation and saves the group through the account's GroupDao. updateGroupFromInstruct and
 * applyGroupChange work from the instruction alone; both save the group, post a change event and
 * then create or update the conversation. The only state held is the account id and the DAO;
 * everything else is looked up through SdkInstance for that account on each call.
 */
package com.valdanor.pinduoduo.datasdk.service.node.group;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.GroupDao;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.Group;
import com.valdanor.pinduoduo.datasdk.model.GroupMember;
import com.valdanor.pinduoduo.datasdk.model.convert.GroupConvert;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GetGroupAndMemberNode;
import com.valdanor.pinduoduo.datasdk.service.httpcall.group.GroupResponse;
import com.valdanor.pinduoduo.datasdk.service.node.message.GroupInstructInfo;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupRefreshNode {

    private Context context;
    private GroupDao groupDao;
    private String accountId;

    /**
     * The DAO is created once here for this account and reused for every group save made by this
     * node.
     */
    public GroupRefreshNode(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
        groupDao = new GroupDao(context, accountId);
    }

    /**
     * Applies one fetched group response. An absent or empty member list stops everything, since
     * the self check, owner and member ids all come from it. needUpdateGroupMember only decides
     * whether member records are replaced; the group row and conversation are refreshed either
     * way.
     */
    private void updateGroup(GroupResponse.GroupInfoResponse groupInfoResponse, boolean needUpdateGroupMember) {
        if (groupInfoResponse == null || groupInfoResponse.memberInfos == null || NullSafeOps.safeListSize
                (groupInfoResponse.memberInfos) == 0) {
            return;
        }
        //是否在群里
        boolean isSelfIn = NullSafeOps.safeListSize(ListStream
                .of(groupInfoResponse.memberInfos)
                .filter(this::isSelf)
                .toList()) > 0;
        if (!isSelfIn) {
            //我不在这个群里，不处理返回结果
            DataSdkLogger.errorWithArgs("GroupRefreshNode", "groupId %s, isSelfIn: %s",
                    groupInfoResponse.getUniqueGroupId(), isSelfIn);
            return;
        }
        Group group = buildGroup(groupInfoResponse.getUniqueGroupId(), groupInfoResponse);
        if (needUpdateGroupMember) {
            refreshMembers(groupInfoResponse.getUniqueGroupId(), groupInfoResponse);
        }
        refreshConversation(groupInfoResponse.getUniqueGroupId(), groupInfoResponse);
        // The change event is posted only when the DAO reports a successful save, unlike the two
        // instruction paths below, which post regardless.
        if (groupDao.saveGroups(Arrays.asList(GroupConvert.toGroupPO(group)))) {
            SdkInstance.getInstance(accountId).getGroupSyncService().postChangedEvent(Arrays.asList(group));
        }
    }

    /**
     * Starts from the cached group when one exists, so fields not set here keep their values;
     * otherwise a new group holding just its id is made. Name, avatar, member ids, member count
     * and version are then overwritten from the response.
     */
    private Group buildGroup(String groupId, GroupResponse.GroupInfoResponse groupInfoResponse) {
        Group group = SdkInstance.getInstance(accountId).getGroupSyncService().getGroup(groupInfoResponse.getUniqueGroupId());
        if (group == null) {
            group = new Group();
            group.setGroupId(groupId);
        }
        group.setGroupName(groupInfoResponse.groupName);
        group.setAvatar(groupInfoResponse.avatar);
        //群主
        List<GroupResponse.GroupMemberResponse> groupOwner =
                ListStream.of(groupInfoResponse.memberInfos).filter(GroupRefreshNode::isOwnerRole).toList();
        if (NullSafeOps.safeListSize(groupOwner) > 0) {
            group.setOwnerId(NullSafeOps.safeListGet(groupOwner, 0).getUniqueId());
        }
        List<String> memberIds = ListStream.of(groupInfoResponse.memberInfos)
                .map(GroupResponse.GroupMemberResponse::getUniqueId)
                .toList();
        group.setGroupMembers(memberIds);
        // The count comes from the id list just built, e.g. three members give groupMemberSize 3.
        group.getGroupExt().groupMemberSize = NullSafeOps.safeListSize(memberIds);
        group.getGroupExt().version = groupInfoResponse.version;
        return group;
    }


    /**
     * Converts every response member into a GroupMember tagged with this group id and passes the
     * whole list to replaceGroupMembers in one call.
     */
    private void refreshMembers(String groupId, GroupResponse.GroupInfoResponse groupInfoResponse) {
        List<GroupMember> groupMembersFromWeb = new ArrayList<>();
        ListStream.of(groupInfoResponse.memberInfos)
                .forEach(
                        item -> addMember(groupId, groupMembersFromWeb, item)
                );

        SdkInstance.getInstance(accountId).getUserSyncService().replaceGroupMembers(groupId, groupMembersFromWeb);
    }


    /**
     * Only updates a conversation that already exists; if none is stored for the group it is
     * logged and not created, whereas updateConversation below creates one.
     */
    private void refreshConversation(String groupId, GroupResponse.GroupInfoResponse groupInfoResponse) {
        Conversation conversation = SdkInstance.getInstance(accountId).getConversationSyncService().getConversation(groupId);
        if (conversation != null) {
            String nickName = groupInfoResponse.groupName;
            if (!TextUtils.isEmpty(nickName)) {
                conversation.setNickName(nickName);
            } else {
                // An empty group name falls back to a fixed default title, which a list of member
                // names replaces when the response has at least two members.
                nickName = "群聊";
                if (groupInfoResponse.memberInfos == null ||
                        NullSafeOps.safeListSize(groupInfoResponse.memberInfos) >= 2) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each name is appended after a separator and the first character is then cut
                    // off, e.g. members A and B give "、A、B" and then "A、B".
                    ListStream.of(groupInfoResponse.memberInfos)
                            .forEach(item -> appendMemberName(stringBuilder, item));

                    String groupName = stringBuilder.toString();
                    if (!TextUtils.isEmpty(groupName)) {
                        nickName = SafeOperations.safeSubstring(groupName, 1);
                    }
                }

                conversation.setNickName(nickName);
            }
            // The avatar is copied even when it is null or empty.
            conversation.setLogo(groupInfoResponse.avatar);
            SdkInstance.getInstance(accountId).getConversationSyncService().updateConversation(conversation);
        } else {
            DataSdkLogger.infoWithArgs("GroupRefreshNode", "refreshConv null %s", groupId);
        }
    }

    /**
     * A missing conversation is created here for the account, keyed by the group id, before the
     * instruction's name and avatar are applied.
     */
    private void updateConversation(String groupId, GroupInstructInfo groupInfo) {
        Conversation conversation = SdkInstance.getInstance(accountId).getConversationSyncService().getConversation(groupId);
        if (conversation == null) {
            conversation = Conversation.createConv(accountId);
            conversation.setUniqueId(groupId);
            conversation.setLastMessageStatus(1);
            applyGroupInfo(conversation, groupInfo);
            SdkInstance.getInstance(accountId).getConversationSyncService().addConversation(conversation);
        } else {
            applyGroupInfo(conversation, groupInfo);
            SdkInstance.getInstance(accountId).getConversationSyncService().updateConversation(conversation);
        }
    }

    /**
     * Requires group_info to be non-null, which both public callers check. Only a null group_name
     * falls back to the default name; an empty string is kept as the nickname.
     */
    private void applyGroupInfo(Conversation conversation, GroupInstructInfo groupInfo) {
        if (groupInfo.group_info.group_name != null) {
            conversation.setNickName(groupInfo.group_info.group_name);
        } else {
            conversation.setNickName(groupInfo.group_info.group_default_name);
        }
        conversation.setLogo(groupInfo.group_info.group_avatar);
    }

    /**
     * Used to drop the account's own id from a stored member list.
     */
    private boolean isNotSelf(String memberId) {
        String selfId = SdkInstance.getInstance(accountId).getOpenPointService().getSelfUniqueId(accountId);
        return !TextUtils.equals(memberId, selfId);

    }

    /**
     * Always writes the separator first; refreshConversation removes the leading one afterwards.
     */
    private static void appendMemberName(StringBuilder stringBuilder, GroupResponse.GroupMemberResponse item) {
        stringBuilder.append("、");
        stringBuilder.append(item.name);
    }

    /**
     * Pinyin fields are stored as JSON text and the role as its string form, the same form
     * isOwnerRole compares against "1".
     */
    private static void addMember(String groupId, List<GroupMember> groupMembers, GroupResponse.GroupMemberResponse
            item) {
        GroupMember member = new GroupMember();
        member.setUniqueId(item.getUniqueId());
        member.setUserNick(item.nickname);
        member.getGroupExt().userNickPinyin = JsonUtil.toJson(item.pinYinNickName);
        member.setRemarkName(item.name);
        member.setPingYin(JsonUtil.toJson(item.pinYinName));
        member.setAvatar(item.avatar);
        member.setGroupRole(item.roleType + "");
        member.setGroupId(groupId);
        groupMembers.add(member);
    }

    private static boolean isOwnerRole(GroupResponse.GroupMemberResponse item) {
        return NullSafeOps.safeStringEquals("1", item.roleType + "");
    }

    /**
     * Compares against this account's self id, fetched again on every call.
     */
    private boolean isSelf(GroupResponse.GroupMemberResponse item) {
        return TextUtils.equals(item.getUniqueId(), SdkInstance.getInstance(accountId).getOpenPointService().getSelfUniqueId(accountId));
    }

    /**
     * Sends the request and returns at once; results arrive through the callback, and on error
     * nothing is changed locally.
     */
    public void refresh(String groupId) {
        new GetGroupAndMemberNode(context, accountId).getGroupAndMember(groupId, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                // Assumes the success object is a GetGroupAndMemberResponse; the cast is not
                // checked.
                dispatchResponse((GetGroupAndMemberNode.GetGroupAndMemberResponse) object);
            }

            @Override
            public void onError(String errMsg, Object object) {

            }

            public void dispatchResponse(GetGroupAndMemberNode.GetGroupAndMemberResponse
                                                 getGroupAndMemberResponse) {
                // Response handling and database writes run as an IO task on the shared thread
                // pool instead of on the thread that delivered the callback.
                ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "GroupRefreshNode#refreshGroupInfo", new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(getGroupAndMemberResponse);
                    }
                });
            }

            private void handleResponse(GetGroupAndMemberNode.GetGroupAndMemberResponse getGroupAndMemberResponse) {
                DataSdkLogger.info("GroupRefreshNode", "response: " + JsonUtil.toJson(getGroupAndMemberResponse
                        .response));
                updateGroup(getGroupAndMemberResponse.response, getGroupAndMemberResponse.needUpdateGroupMember);
            }

        });
    }

    /**
     * Updates a group from an instruction without fetching members. Nothing happens when
     * group_info is null.
     */
    public void updateGroupFromInstruct(final String groupId, final GroupInstructInfo instructInfo) {
        if (instructInfo.group_info != null) {
            DataSdkLogger.info("GroupRefreshNode", instructInfo.group_info.toString());
            Group group = SdkInstance.getInstance(accountId).getGroupSyncService().getGroup(groupId);
            if (group == null) {
                group = new Group();
                group.setGroupId(groupId);
                group.setGroupMembers(new ArrayList<String>());
                // A newly created group gets an empty member list but the instruction's member
                // count, so the count can exceed the ids held.
                group.getGroupExt().groupMemberSize = instructInfo.group_info.group_member_num;

            } else {
                // Drops the account's own id and then keeps at most group_member_num ids, e.g.
                // [self, A, B, C] with a count of 2 becomes [A, B, C] and then [A, B].
                List<String> currentMembers =
                        ListStream.of(group.getGroupMembers()).filter(this::isNotSelf).toList();
                if (NullSafeOps.safeListSize(currentMembers) > instructInfo.group_info.group_member_num) {
                    currentMembers = currentMembers.subList(0, instructInfo.group_info.group_member_num);
                }

                group.setGroupMembers(currentMembers);
                group.getGroupExt().groupMemberSize = instructInfo.group_info.group_member_num;
            }
            group.setGroupName(instructInfo.group_info.group_name);
            group.setAvatar(instructInfo.group_info.group_avatar);
            groupDao.saveGroups(Arrays.asList(GroupConvert.toGroupPO(group)));
            // The change event is posted whether or not the save succeeded.
            SdkInstance.getInstance(accountId).getGroupSyncService().postChangedEvent(Arrays.asList(group));
            updateConversation(groupId, instructInfo);
        }

    }

    /**
     * Applies the instruction's name and avatar; the member list is set to null rather than
     * trimmed, and the stored member count is left as it was. Nothing happens when group_info is
     * null.
     */
    public void applyGroupChange(String groupId, GroupInstructInfo instructInfo) {
        if (instructInfo.group_info != null) {
            DataSdkLogger.info("GroupRefreshNode", instructInfo.group_info.toString());

            Group group = SdkInstance.getInstance(accountId).getGroupSyncService().getGroup(groupId);
            if (group == null) {
                group = new Group();
                group.setGroupId(groupId);
            }
            group.setGroupMembers(null);
            group.setGroupName(instructInfo.group_info.group_name);
            group.setAvatar(instructInfo.group_info.group_avatar);
            groupDao.saveGroups(Arrays.asList(GroupConvert.toGroupPO(group)));
            SdkInstance.getInstance(accountId).getGroupSyncService().postChangedEvent(Arrays.asList(group));
            updateConversation(groupId, instructInfo);
        }

    }
}
