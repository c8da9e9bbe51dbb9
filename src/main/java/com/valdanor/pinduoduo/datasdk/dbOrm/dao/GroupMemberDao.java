package com.valdanor.pinduoduo.datasdk.dbOrm.dao;

import android.content.Context;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupMemberPO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the per-account Room group member DAO; every call opens ChatDatabase for the uniqueId
 * given at construction, and failures are logged and reported instead of thrown.
 */
public class GroupMemberDao {
    private Context context;
    private String uniqueId;

    public GroupMemberDao(Context context, String uniqueId) {
        this.context = context;
        this.uniqueId = uniqueId;
    }

    /**
     * The members of one group; an empty list on failure rather than null.
     */
    public List<GroupMemberPO> queryByGroupId(String groupId) {
        try {
            List<GroupMemberPO> list = ChatDatabase.getInstance(context, uniqueId).groupMemberDao().findGroupMemberByGroupId(groupId);
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            DataSdkLogger.error("GroupMemberDAO", "queryByGroupId Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }

    /**
     * The members of one group among the given unique ids; an empty list on failure.
     */
    public List<GroupMemberPO> queryByUniqueIds(String groupId, List<String> uniqueIds) {
        try {
            List<GroupMemberPO> list = ChatDatabase.getInstance(context, uniqueId).groupMemberDao().findGroupMemberByGroupIdUniqueIdList(groupId, uniqueIds);
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            DataSdkLogger.error("GroupMemberDAO", "queryByUniqueIds Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }

    public int deleteByGroupId(String groupId) {
        try {
            return ChatDatabase.getInstance(context, uniqueId).groupMemberDao().deleteGroupMemberByGroupId(groupId);
        } catch (Exception e) {
            DataSdkLogger.error("GroupMemberDAO", "deleteByGroupId Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }

    public List<Long> insertAll(List<GroupMemberPO> members) {
        if (members == null || NullSafeOps.size(members) == 0) {
            return new ArrayList<>();
        }
        try {
            List<Long> res = ChatDatabase.getInstance(context, uniqueId).groupMemberDao().insert(members);
            DataSdkLogger.infoWithArgs("GroupMemberDAO", "%s insert list %s", uniqueId, NullSafeOps.size(members));
            return res;
        } catch (Exception e) {
            DataSdkLogger.error("GroupMemberDAO", "insert list Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }
}
