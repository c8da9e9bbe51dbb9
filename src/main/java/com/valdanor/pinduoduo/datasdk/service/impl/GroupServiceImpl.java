/*
 * Group store for one identifier: it reads groups and updates them through GroupDao, and it
 * handles deletion by passing each group id to a GroupRefreshNode instead of deleting through the
 * DAO here. updateGroup posts a change event only when the DAO reports that a row was changed.
 */
package com.valdanor.pinduoduo.datasdk.service.impl;

import android.content.Context;

import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.GroupDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.GroupMemberDao;
import com.valdanor.pinduoduo.datasdk.model.Group;
import com.valdanor.pinduoduo.datasdk.model.convert.GroupConvert;
import com.valdanor.pinduoduo.datasdk.service.GroupStore;
import com.valdanor.pinduoduo.datasdk.service.node.group.GroupRefreshNode;

import java.util.Arrays;
import java.util.List;

public class GroupServiceImpl extends GroupStore {

    private Context context;
    private String identifier;

    private GroupDao groupDao;
    private GroupMemberDao memberDao;
    private GroupRefreshNode groupNode;

    public GroupServiceImpl(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;

        groupDao = new GroupDao(context, identifier);
        memberDao = new GroupMemberDao(context, identifier);

        groupNode = new GroupRefreshNode(context, identifier);
    }

    @Override
    protected String getLogTag() {
        return "GroupServiceImpl";
    }

    @Override
    protected String getIdentifier() {
        // This suffix differs from the member and message stores' suffixes for the same
        // identifier, e.g. "u1" gives "u1_group_".
        return this.identifier + "_group_";
    }

    @Override
    public void deleteGroups(List<String> groupIds) {
        // Each id is handed to the refresh node separately, one call per id.
        ListStream.of(groupIds).forEach(this::deleteGroupNode);
    }

    private void deleteGroupNode(String groupId) {
        groupNode.refresh(groupId);
    }

    @Override
    public Group getGroup(String groupId) {
        return GroupConvert.toGroup(groupDao.queryById(groupId));
    }

    @Override
    public void updateGroup(Group group) {
        // A null group or id returns early without touching the DAO and without posting any event.
        if (group == null || group.getId() == null) {
            return;
        }

        int r = groupDao.update(GroupConvert.toGroupPO(group));
        // r is the DAO's update result; zero, as when no stored group has this id, suppresses the
        // change event.
        if (r > 0) {
            postChangedEvent(Arrays.asList(group));
        }
    }
}
