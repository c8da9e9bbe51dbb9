package com.valdanor.pinduoduo.datasdk.dbOrm.dao;

import android.content.Context;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the per-account Room conversation DAO; every call opens ChatDatabase for the uniqueId
 * given at construction, and failures are logged and reported instead of thrown.
 */
public class ConversationDao {
    private Context context;
    private String uniqueId;

    public ConversationDao(Context context, String uniqueId) {
        this.context = context;
        this.uniqueId = uniqueId;
    }

    /**
     * Gives the new row id, or -1 for a null conversation or a failed insert.
     */
    public long insert(ConversationPO conversationPO) {
        if (conversationPO == null) {
            return -1;
        }
        try {
            long res = ChatDatabase.getInstance(context, uniqueId).conversationDao().insert(conversationPO);
            DataSdkLogger.infoWithArgs("ConversationDAO", "%s insert %s result %s", uniqueId, conversationPO.getUniqueId(), res);
            return res;
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "insert Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return -1;
    }

    public List<Long> insertAll(List<ConversationPO> list) {
        if (list == null || NullSafeOps.size(list) == 0) {
            return new ArrayList<>();
        }
        try {
            List<Long> res = ChatDatabase.getInstance(context, uniqueId).conversationDao().insert(list);
            DataSdkLogger.infoWithArgs("ConversationDAO", "%s insert list %s result %s", uniqueId, NullSafeOps.size(list), res);
            return res;
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "insert list Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Rows are matched by id, so a conversation with no id changes nothing and gives 0.
     */
    public int update(ConversationPO conversationPO) {
        if (conversationPO == null || conversationPO.getId() == null) {
            return 0;
        }
        try {
            return ChatDatabase.getInstance(context, uniqueId).conversationDao().update(conversationPO);
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "update Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }

    public int updateAll(List<ConversationPO> list) {
        if (list == null || NullSafeOps.size(list) == 0) {
            return 0;
        }
        try {
            return ChatDatabase.getInstance(context, uniqueId).conversationDao().update(list);
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "update list Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }

    /**
     * A null conversation or one with no id deletes nothing and gives 0.
     */
    public int delete(ConversationPO conversationPO) {
        if (conversationPO == null || conversationPO.getId() == null) {
            return 0;
        }
        try {
            return ChatDatabase.getInstance(context, uniqueId).conversationDao().delete(conversationPO);
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "delete Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }

    /**
     * The conversation whose unique id (the other side's) is given, or null.
     */
    public ConversationPO queryConversation(String convUniqueId) {
        try {
            return ChatDatabase.getInstance(context, uniqueId).conversationDao().listConvByUniqueId(convUniqueId);
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "queryConversation Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;
    }

    public ConversationPO query(String convUniqueId) {
        return queryConversation(convUniqueId);
    }

    /**
     * Every stored conversation; an empty list on failure rather than null.
     */
    public List<ConversationPO> queryAll() {
        try {
            List<ConversationPO> list = ChatDatabase.getInstance(context, uniqueId).conversationDao().listALLConversation();
            DataSdkLogger.infoWithArgs("ConversationDAO", "%s listALLConversation %s", uniqueId, list != null ? list.size() : 0);
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            DataSdkLogger.error("ConversationDAO", "listALLConversation Exception " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }
}
