/*
 * Group-table DAO contract. Beside the inherited writes, subclasses add queries for all groups or
 * by one or many ids, deletion by id and a row count.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao.base;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupPO;

import java.util.List;

/**
 * Dao for Group table
 */
public abstract class IGroupDao extends IBaseDao<GroupPO> {

    public abstract List<GroupPO> findALLGroup();

    public abstract GroupPO findGroupByid(String gid);

    public abstract List<GroupPO> findGroupByidList(List<String> gids);

    public abstract int deleteGroupById(String gid);

    public abstract long countAll();
}
