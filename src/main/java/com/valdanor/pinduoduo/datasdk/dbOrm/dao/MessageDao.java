/*
 * Wraps the message-table accessor of ChatDatabase for one database, chosen by the constructor's
 * context and uniqueId. Each query method fetches the database instance, makes one call, and logs
 * the outcome. On any exception it logs the stack trace, hands the exception to
 * StringCallback.reportException and returns a neutral value: -1, 0, null or an empty list. Null
 * or empty arguments to the insert, update, single delete and id-list lookups return early without
 * opening the database. Reverse insertion depends on getMinId2 to hand out ids below the current
 * minimum. Several queries take a uniqueId parameter that shadows the field: the field picks the
 * database, and the parameter is what the query receives.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.dao;

import android.content.Context;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.MessagePO;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {
    /**
     * Both fields go to ChatDatabase.getInstance on every database call, so the uniqueId given
     * here picks the database that every method of this instance uses.
     */
    private Context context;
    private String uniqueId;

    public MessageDao(Context context, String uniqueId) {
        this.context = context;
        this.uniqueId = uniqueId;
    }


    /**
     * Only a message with no id yet is inserted, and a null message or one that already carries an
     * id gets -1. On failure the exception also goes to StringCallback.handleDatabaseException,
     * which no other write method here does.
     */
    public long insert3(MessagePO messagePO) {
        if (messagePO != null && messagePO.getId() == null) {
            try {
                long res = ChatDatabase.getInstance(context,uniqueId).messageDao().insert(messagePO);

                DataSdkLogger.infoWithArgs("MessageDAO","%s insert %s result  %s",uniqueId,messagePO.getMsgId(),res);
                return res;
            } catch (Exception e) {

                DataSdkLogger.error("MessageDAO","insert   Exception  " + Log.getStackTraceString(e));
                StringCallback.reportException(e);
                StringCallback.handleDatabaseException(context,uniqueId,e);
            }
        }
        return -1;
    }

    /**
     * The first element gets the highest new id, so with a stored minimum of 500 and two messages
     * they get 499 and 498. The ids are set on the caller's objects before the try, so they stay
     * set even when the insert throws and an empty list is returned.
     */
    public List<Long> insertReverse(List<MessagePO> list) {
        if (list == null || NullSafeOps.size(list) == 0) {
            return new ArrayList<>();
        }
        DataSdkLogger.info("MessageDAO","reverseInsert batch  " + NullSafeOps.size(list));
        // new rows get ids counting down from the current minimum id
        long id = getMinId2();
        for (int i = 0; i < NullSafeOps.size(list); i++) {
            id--;
            NullSafeOps.get(list, i).setId(id);
        }
        try {
            List<Long> res = ChatDatabase.getInstance(context,uniqueId).messageDao().insert(list);

            DataSdkLogger.infoWithArgs("MessageDAO","%s reverseInsert list %s result  %s",uniqueId, ListStream.of(list).map(MessagePO::getMsgId).toList(),res.toString());
            return res;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","reverseInsert list  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Unlike insertReverse, this inserts the messages with whatever ids they already hold. The
     * result is the dao's list, or a new empty list for null input, empty input or an exception.
     */
    public List<Long> insertList(List<MessagePO> list) {

        if (list == null || NullSafeOps.size(list) == 0) {
            return new ArrayList<>();
        }
        DataSdkLogger.info("MessageDAO","insert batch  " + NullSafeOps.size(list));
        try {
            List<Long> res = ChatDatabase.getInstance(context,uniqueId).messageDao().insert(list);

            DataSdkLogger.infoWithArgs("MessageDAO","%s insert list %s result  %s",uniqueId, ListStream.of(list).map(MessagePO::getMsgId).toList(),res.toString());


            return res;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","insert list  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }


    /**
     * An id is needed to match a stored row, so a null or id-less message gets 0 without a
     * database call; a failure also yields 0.
     */
    public int update3(MessagePO messagePO) {
        if (messagePO != null && messagePO.getId() != null) {
            DataSdkLogger.info("MessageDAO","update  " + messagePO.getId());
            try {
                return ChatDatabase.getInstance(context,uniqueId).messageDao().update(messagePO);
            } catch (Exception e) {

                DataSdkLogger.error("MessageDAO","update  Exception  " + Log.getStackTraceString(e));
                StringCallback.reportException(e);
            }
        }
        return 0;
    }

    /**
     * The whole list goes to one update call whose count is returned, so 0 can mean empty input, a
     * failure or a dao result of 0.
     */
    public int updateList(List<MessagePO> messagePOList) {
        if (messagePOList == null || NullSafeOps.size(messagePOList) == 0) {
            return 0;
        }
        DataSdkLogger.info("MessageDAO","update batch  " + NullSafeOps.size(messagePOList));
        try {
            return ChatDatabase.getInstance(context,uniqueId).messageDao().update(messagePOList);
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","update list  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;

    }

    /**
     * Follows the same id precondition as update3: without an id there is no row to match, so 0
     * comes back before the database is opened.
     */
    public int delete3(MessagePO messagePO) {
        if (messagePO == null || messagePO.getId() == null) {
            return 0;
        }
        DataSdkLogger.info("MessageDAO","deleteMessageById id  " + messagePO.getId());

        try {
            return ChatDatabase.getInstance(context,uniqueId).messageDao().delete(messagePO);
        } catch (Exception e) {
            DataSdkLogger.error("MessageDAO","deleteMessage  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 0;
    }

    /**
     * The parameter shadows the field. this.uniqueId picks the database and fills the log's %s,
     * while the parameter goes to deleteAllMessageByUniqueId. res stays 0 if the call throws.
     */
    public int deleteAllMessages(String uniqueId) {
        int res = 0;

        DataSdkLogger.infoWithArgs("MessageDAO","%s deleteAllMsgByUid  uniqueId " + uniqueId,this.uniqueId);
        try {
            res =  ChatDatabase.getInstance(context,this.uniqueId).messageDao().deleteAllMessageByUniqueId(uniqueId);
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","deleteAllMsgByUid  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return res;
    }

    /**
     * Null comes back both when no row matches and when the query throws, so callers cannot tell
     * the two apart.
     */
    public MessagePO getMessageByLocalId(long localId) {
        try {
            MessagePO messagePO = ChatDatabase.getInstance(context,uniqueId).messageDao().listMessageById(localId);

            DataSdkLogger.infoWithArgs("MessageDAO","listMsgByLocalId %s",messagePO!=null?messagePO.getId():null);
            return messagePO;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","listMsgByLocalId list  Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;
    }

    public MessagePO getMessageByMsgId(String msgId) {
        try {
            MessagePO messagePO = ChatDatabase.getInstance(context,uniqueId).messageDao().listMessageByMsgId(msgId);

            DataSdkLogger.infoWithArgs("MessageDAO","getMessageByMsgId %s",messagePO!=null?messagePO.getId():null);
            return messagePO;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMessageByMsgId   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;
    }
    /**
     * Null or empty input returns a new empty list before any query, and a query exception also
     * ends in an empty list.
     */
    public List<MessagePO> getMessagesByMsgIds(List<String> msgIdList) {
        if(msgIdList==null||NullSafeOps.size(msgIdList)==0){
            return new ArrayList<>();
        }

        try {
            List<MessagePO> list = ChatDatabase.getInstance(context,uniqueId).messageDao().listMessageByMsgIdList(msgIdList);

            DataSdkLogger.infoWithArgs("MessageDAO","getMessageByMsgIdList %s",list!=null?list.size():0);
            return list;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMessageByMsgIdList   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }
    /**
     * Looks up by clientMsgId values instead of msgId, with the same empty-input and failure
     * handling as getMessagesByMsgIds.
     */
    public List<MessagePO> getMessagesByClientMsgIds(List<String> clientMsgIdList) {
        if(clientMsgIdList==null||NullSafeOps.size(clientMsgIdList)==0){
            return new ArrayList<>();
        }

        try {
            List<MessagePO> list = ChatDatabase.getInstance(context,uniqueId).messageDao().listMessageByClientIdList(clientMsgIdList);

            DataSdkLogger.infoWithArgs("MessageDAO","getMessageByClientMsgIdList %s",list!=null?list.size():0);
            return list;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMessageByClientMsgIdList   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }
    /**
     * conversationId is what listLastMessageByUniqueId receives, while the field still picks the
     * database; null covers both no row and a failure.
     */
    public MessagePO getLastMessage(String conversationId) {
        try {
            MessagePO messagePO = ChatDatabase.getInstance(context,uniqueId).messageDao().listLastMessageByUniqueId(conversationId);

            DataSdkLogger.infoWithArgs("MessageDAO","getLastMessage %s",messagePO!=null?messagePO.getId():null);
            return messagePO;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getLastMessage   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;
    }

    /**
     * size is the row limit passed to listMessageBeforeId, and uniqueId shadows the field as in
     * deleteAllMessages. Of the read methods, only this one also passes failures to
     * handleDatabaseException.
     */
    public List<MessagePO> getMessagesBeforeId(String uniqueId, Long minMsgId, int size) {


        DataSdkLogger.infoWithArgs("MessageDAO","%s getMessagesBeforeMsg   uniqueId " + uniqueId,this.uniqueId);
        // A null bound becomes Long.MAX_VALUE, so the query gets a bound that no stored id can
        // exceed.
        if (minMsgId == null) {
            minMsgId = Long.MAX_VALUE;
        }
        try {
            List<MessagePO> list = ChatDatabase.getInstance(context,this.uniqueId).messageDao().listMessageBeforeId(minMsgId, uniqueId, size);

            DataSdkLogger.infoWithArgs("MessageDAO","getMessagesBeforeMsg %s",list!=null?list.size():0);
            return list;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMessagesBeforeMsg   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
            StringCallback.handleDatabaseException(context,this.uniqueId,e);
        }
        return new ArrayList<>();
    }

    public List<MessagePO> getMessagesAfterMessage(String uniqueId, MessagePO mimMessage, int size) {

        // A null reference message becomes Long.MAX_VALUE. A non-null one has its Long id
        // converted through UnboxGuard.unboxLong instead of a direct unboxing.
        long minMessageId = mimMessage != null ? UnboxGuard.unboxLong(mimMessage.getId()) : Long.MAX_VALUE;
        try {
            List<MessagePO> list = ChatDatabase.getInstance(context,this.uniqueId).messageDao().listMessageAfterId(minMessageId, uniqueId, Integer.MAX_VALUE);

            DataSdkLogger.infoWithArgs("MessageDAO","getMessagesAfterMsgById %s",list!=null?list.size():0);
            return list;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMessagesAfterMsgById   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }

    /**
     * The reference is the msgId string rather than a local id, and the result is an empty list on
     * failure.
     */
    public List<MessagePO> getMessagesAfterMsgId(String uniqueId, String referenceMsgId) {
        try {
            List<MessagePO> list = ChatDatabase.getInstance(context,this.uniqueId).messageDao().listMessageAfterMsgId(referenceMsgId, uniqueId, Integer.MAX_VALUE);

            DataSdkLogger.infoWithArgs("MessageDAO","getMessagesAfterMsgById %s",list!=null?list.size():0);
            return list;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMessagesAfterMsgById   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return new ArrayList<>();
    }


    /**
     * Returns the msgId string the dao reports for the conversation named by the parameter, or
     * null on failure; the field still picks the database.
     */
    public String getConvMinMsgId2(String uniqueId) {
        try {
            String msgId = ChatDatabase.getInstance(context,this.uniqueId).messageDao().getConvMinMsgId(uniqueId);

            DataSdkLogger.infoWithArgs("MessageDAO","getConvMinMsgId %s",msgId);
            return msgId;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getConvMinMsgId   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return null;
    }

    /**
     * Returns the id new reversed rows count down from. An empty table or a stored minimum above
     * 10000000 falls back to 10000000, so the first reverse batch of three gets 9999999, 9999998
     * and 9999997. A read failure also falls back to 10000000.
     */
    public long getMinId2() {
        long defaultId = 10000000L;
        try {
            // Once reverse batches are stored, this minimum is the last id handed out, so the next
            // batch keeps counting down. After the three from the example above, two more messages
            // get 9999996 and 9999995.
            long id = ChatDatabase.getInstance(context,uniqueId).messageDao().getMinId();

            DataSdkLogger.infoWithArgs("MessageDAO","getMinId %s",id);
            // A result of 0 with no stored row of id 0 means an empty table, and the cap keeps
            // reverse ids at or below 10000000.
            if ((id == 0L && ChatDatabase.getInstance(context,uniqueId).messageDao().listMessageById(0L) == null) || id > defaultId) {
                id = defaultId;
            }
            return id;
        } catch (Exception e) {

            DataSdkLogger.error("MessageDAO","getMinId   Exception  " + Log.getStackTraceString(e));
            StringCallback.reportException(e);
        }
        return 10000000L;

    }
}
