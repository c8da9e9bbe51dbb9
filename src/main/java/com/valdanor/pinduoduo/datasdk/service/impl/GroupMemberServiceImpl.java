/*
 * Reads and writes the members of groups for one identifier through a GroupMemberDao, converting
 * between stored records and GroupMember models with GroupMemberConvert. queryGroupMembers loads a
 * whole group and then narrows it by id, while queryMembersByUniqueIds loads by ids and then
 * overlays profile fields taken from the user service. Both paths share one filter, which loops
 * over the ids and then over the members, so results come out in the order of the requested ids.
 * replaceGroupMembers swaps a group's stored members for a new list.
 */
package com.valdanor.pinduoduo.datasdk.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.GroupMemberDao;
import com.valdanor.pinduoduo.datasdk.model.GroupMember;
import com.valdanor.pinduoduo.datasdk.model.UserInfo;
import com.valdanor.pinduoduo.datasdk.model.convert.GroupMemberConvert;
import com.valdanor.pinduoduo.datasdk.service.GroupMemberStore;
import com.valdanor.pinduoduo.datasdk.service.UserInfoService;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberServiceImpl extends GroupMemberStore {

    private Context context;
    private String identifier;

    private GroupMemberDao groupMemberDao;

    public GroupMemberServiceImpl(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
        groupMemberDao = new GroupMemberDao(context, identifier);
    }

    @Override
    protected String getLogTag() {
        return "GroupMemberServiceImpl";
    }

    @Override
    protected String getIdentifier() {
        // The suffix sets this value apart from the group and message stores built on the same
        // identifier, e.g. "u1" gives "u1_groupMember_".
        return this.identifier + "_groupMember_";
    }

    @Override
    public List<GroupMember> queryGroupMembers(String groupId, List<String> uniqueIds) {
        List<GroupMember> groupMembers = GroupMemberConvert.toGroupMemberList(groupMemberDao.queryByGroupId(groupId));
        // A null or empty id list means no filtering, so the whole group is returned.
        if (uniqueIds != null && NullSafeOps.safeListSize(uniqueIds) > 0) {
            groupMembers = filterMembersByIds(uniqueIds, groupMembers);
        }
        return groupMembers;
    }

    /**
     * Result order follows uniqueIds, not stored order: ids [b, a] over members [a, b] give [b,
     * a], and a repeated id adds its matches twice; if either list is null, members comes back
     * unchanged.
     */
    private List<GroupMember> filterMembersByIds(List<String> uniqueIds, List<GroupMember> members) {
        if (uniqueIds == null || members == null) {
            return members;
        }

        List<GroupMember> filtered = new ArrayList<>();

        ListStream.of(uniqueIds).forEach(uniqueId -> collectMatchingMembers(members, filtered, uniqueId));

        return filtered;
    }

    @Override
    public List<GroupMember> queryMembersByUniqueIds(String groupId, List<String> uniqueIds) {
        List<GroupMember> members = queryMembers(groupId, uniqueIds);
        // When no user service is available, members are returned without the profile overlay.
        UserInfoService userInfoService = SdkInstance.getInstance(identifier).getOpenPointService().getUserService(identifier);
        if (userInfoService != null) {
            List<UserInfo> userInfoList = userInfoService.getUserInfos(uniqueIds);
            if (userInfoList != null && NullSafeOps.safeListSize(userInfoList) > 0) {
                // Each member is compared with every UserInfo; if several share its uniqueId, the
                // last one's fields win.
                ListStream.of(members).forEach(groupMember -> fillMemberInfo(userInfoList, groupMember));
            }
        }
        return members;
    }

    @Override
    public void replaceGroupMembers(String groupId, List<GroupMember> groupMembers) {
        // Deleting first means the group ends up holding exactly the given list, not a merge with
        // old rows.
        groupMemberDao.deleteByGroupId(groupId);
        groupMemberDao.insertAll(GroupMemberConvert.toGroupMemberPOList(groupMembers));
    }

    public List<GroupMember> queryMembers(String groupId, List<String> uniqueIds) {
        // The DAO result is passed through the same filter, so it is reordered to match uniqueIds;
        // with null uniqueIds it is returned as is.
        List<GroupMember> member = GroupMemberConvert.toGroupMemberList(groupMemberDao.queryByUniqueIds(groupId, uniqueIds));
        return filterMembersByIds(uniqueIds, member);
    }

    private static void fillMemberInfo(List<UserInfo> userInfoList, GroupMember groupMember) {

        ListStream.of(userInfoList).forEach(userInfo -> copyUserInfo(groupMember, userInfo));
    }

    private static void copyUserInfo(GroupMember groupMember, UserInfo userInfo) {
        // TextUtils.equals treats two nulls as equal, so a member and a user info that both lack a
        // uniqueId also match.
        if (TextUtils.equals(groupMember.getUniqueId(), userInfo
                .getUniqueId())) {
            groupMember.setRemarkName(userInfo.getDisplayName());
            groupMember.setAvatar(userInfo.getAvatar());
            groupMember.setUserNick(userInfo.getNickname());
        }
    }

    private static void collectMatchingMembers(List<GroupMember> members, List<GroupMember> filtered, String uniqueId) {
        ListStream.of(members).forEach(groupMember -> addIfUniqueIdMatches(uniqueId, filtered, groupMember));
    }

    private static void addIfUniqueIdMatches(String uniqueId, List<GroupMember> filtered, GroupMember groupMember) {
        // Same null-equals-null rule applies here, so a null uniqueId collects members whose own
        // uniqueId is null.
        if (TextUtils.equals(uniqueId, groupMember
                .getUniqueId())) {
            filtered.add(groupMember);
        }
    }
}
