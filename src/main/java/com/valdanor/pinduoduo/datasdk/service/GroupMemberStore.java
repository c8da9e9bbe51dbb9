/*
 * Declares storage for group members, either queried by group and member ids or replaced as a
 * whole, with add, delete and change events inherited from EventDispatcher2.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.datasdk.model.GroupMember;

import java.util.List;

public abstract class GroupMemberStore extends EventDispatcher2<GroupMember> {
    public abstract List<GroupMember> queryMembersByUniqueIds(String groupUniqueId, List<String> uniqueIds);

    public abstract List<GroupMember> queryGroupMembers(String groupUniqueId, List<String> groupIds);

    public abstract void replaceGroupMembers(String uniqueId, List<GroupMember> newMembers);
}
