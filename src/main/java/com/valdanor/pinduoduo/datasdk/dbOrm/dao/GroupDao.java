package com.valdanor.pinduoduo.datasdk.dbOrm.dao;

import android.content.Context;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupPO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.List;

/**
 * Wraps the per-account Room group DAO; every call opens ChatDatabase for the uniqueId given at
 * construction, and failures are logged and reported instead of thrown.
 */
public class GroupDao {
    private Context context;
    private String uniqueId;

    public GroupDao(Context context, String uniqueId) {
        this.context = context;
        this.uniqueId = uniqueId;
    }

    /**
     * Inserts the groups, updating the ones already stored (IBaseDao.upsert). False for null or
     * empty input and on failure.
     */
    public boolean saveGroups(List<GroupPO> groups) {
        if (groups == null || NullSafeOps.size(groups) == 0) {
            return false;
        }
        try {
            ChatDatabase.getInstance(context, uniqueId).groupDao().upsert(groups);
            DataSdkLogger.infoWithArgs("GroupDAO", "%s saveGroups %s", uniqueId, NullSafeOps.size(groups));
            return true;
        } catch (Exception e) {
            DataSdkLogger.error("GroupDAO", "saveGroups Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return false;
    }

    public GroupPO queryById(String groupId) {
        try {
            return ChatDatabase.getInstance(context, uniqueId).groupDao().findGroupByid(groupId);
        } catch (Exception e) {
            DataSdkLogger.error("GroupDAO", "queryById Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;
    }

    /**
     * Gives the number of rows changed; 0 for a null group or on failure.
     */
    public int update(GroupPO groupPO) {
        if (groupPO == null) {
            return 0;
        }
        try {
            return ChatDatabase.getInstance(context, uniqueId).groupDao().update(groupPO);
        } catch (Exception e) {
            DataSdkLogger.error("GroupDAO", "update Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }
}
