/*
 * Wraps the temp-message accessor of ChatDatabase for the database chosen by the constructor's
 * context and uniqueId. Each method fetches the database, makes one call and logs the outcome. On
 * any exception it logs the stack trace, reports it through StringCallback.reportException and
 * returns -1, 0, null or an empty list.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao;

import android.content.Context;
import android.util.Log;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.ArrayList;
import java.util.List;

public class TempMessageDao {
    private Context context;
    private String uniqueId;

    public TempMessageDao(Context context, String uniqueId) {
        this.context = context;
        this.uniqueId = uniqueId;
    }


    /**
     * Only a message without an id is inserted. Null or id-bearing input returns -1, the same
     * value as a failed insert, so callers cannot tell the two apart.
     */
    public long insert4(TempMessagePO message) {
        if (message == null || message.getId() != null) {
            return -1;
        }

        try {
            long res = ChatDatabase.getInstance(context,uniqueId).tempMessageDao().insert(message);
            DataSdkLogger.infoWithArgs("TempMessageDAO","%s insert  result  " + res,uniqueId);

            return res;
        } catch (Exception e) {
            DataSdkLogger.error("TempMessageDAO","insert   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return -1;
    }

    /**
     * Deletion needs an id to match a row, so null or id-less input returns 0 without a database
     * call; the log records both the id and the clientMsgId.
     */
    public int delete4(TempMessagePO message) {
        if (message == null || message.getId() == null) {
            return 0;
        }

        DataSdkLogger.infoWithArgs("TempMessageDAO","deleteMessageById id %s clientMsgId %s ",message.getId(),message.getClientMsgId());

        try {
            return ChatDatabase.getInstance(context,uniqueId).tempMessageDao().delete(message);
        } catch (Exception e) {

            DataSdkLogger.error("TempMessageDAO","deleteMessage  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }


    /**
     * Null comes back both for no match and for a failure.
     */
    public TempMessagePO getByLocalId(long localId) {
        try {
            TempMessagePO messagePO = ChatDatabase.getInstance(context,uniqueId).tempMessageDao().listMessageByLocalId(localId);

            DataSdkLogger.infoWithArgs("TempMessageDAO","listMsgByLocalId %s",messagePO!=null?messagePO.getId():null);
            return messagePO;
        } catch (Exception e) {

            DataSdkLogger.error("TempMessageDAO","listMsgByLocalId list  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;

    }

    /**
     * Returns the dao's list, or a new empty list if the query throws.
     */
    public List<TempMessagePO> getAll() {

        try {
            List<TempMessagePO> messagePOS = ChatDatabase.getInstance(context,uniqueId).tempMessageDao().listAllTempMessage();

            DataSdkLogger.infoWithArgs("TempMessageDAO","listAllTempMessage %s",messagePOS!=null?messagePOS.size():0);
            return messagePOS;
        } catch (Exception e) {

            DataSdkLogger.error("TempMessageDAO","listAllTempMessage  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();

    }


}
