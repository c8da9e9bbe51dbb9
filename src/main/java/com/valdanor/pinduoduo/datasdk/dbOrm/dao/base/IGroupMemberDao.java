/*
 * Group-member-table DAO contract. Beside the inherited writes and upsert, subclasses add member
 * queries by group id, by unique id (alone, in a list, or within one group) and a full listing.
 * They also add deletes by group or by single member and a row count.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupMemberPO;

import java.util.List;

/**
 * Dao for GroupMember table
 */
public abstract class IGroupMemberDao extends IBaseDao<GroupMemberPO> {
    public abstract List<GroupMemberPO> findGroupMemberByGroupId(String gids);

    public abstract GroupMemberPO findGroupMemberByUniqueId(String gids, String unique_id);

    public abstract List<GroupMemberPO> findGroupMemberByUniqueIdList(List<String> unique_id);

    public abstract List<GroupMemberPO> findGroupMemberByGroupIdUniqueIdList(String gids, List<String> unique_id);

    public abstract List<GroupMemberPO> findAllGroupMembers();

    public abstract int deleteGroupMemberByGroupId(String gid);

    public abstract int deleteGroupMemberByUniqueId(String gid, String uniqueId);

    public abstract long countAll();
}
