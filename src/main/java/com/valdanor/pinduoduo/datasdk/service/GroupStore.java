/*
 * Declares storage for groups, which can be fetched and updated one at a time or deleted in
 * batches, with group change events going to listeners.
 */
package com.valdanor.pinduoduo.datasdk.service;

import com.valdanor.pinduoduo.datasdk.model.Group;

import java.util.List;

public abstract class GroupStore extends EventDispatcher2<Group> {
    public abstract Group getGroup(String groupId);

    public abstract void updateGroup(Group group);

    public abstract void deleteGroups(List<String> groupIds);
}
