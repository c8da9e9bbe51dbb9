/*
 * Deletes conversations from local storage and reports deletions to the server, keeping failed
 * reports in a per-user persistent retry store. deleteConversation starts the remote delete when a
 * last message id exists. It then clears local messages and the conversation row without waiting
 * for the server, and posts a deleted event if a row was removed. deleteLocalConversation does
 * only the local part. Failed remote deletes with payload 1 are recorded and retried like
 * mark-read, and retryPendingDeletes replays each stored entry once.
 */
package com.valdanor.pinduoduo.datasdk.service.node;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.ConversationDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.MessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.ConversationPO;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.convert.ConversationConvert;
import com.valdanor.pinduoduo.datasdk.service.httpcall.ConvDeleteHttpCall;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ConversationDeleteNode {
    private Context context;
    private String uid;
    private MessageDao localDao;
    private ConversationDao conversationDao;
    private ConvDeleteHttpCall deleteHttpCall;
    private RemoteRetryLocalNode retryQueue;

    public ConversationDeleteNode(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        this.conversationDao = new ConversationDao(context, uid);
        this.localDao = new MessageDao(context, uid);
        this.deleteHttpCall = new ConvDeleteHttpCall(uid);
        // Built with 10 and a key that includes the account uid, separate from the mark-read
        // store.
        this.retryQueue = new RemoteRetryLocalNode(10, retryKey(uid));
    }

    private String retryKey(String uid) {
        return "datasdk_mark_delete_retry_" + uid;
    }

    public boolean deleteConversation(Conversation conversation) {
        // With an empty last message id, no server call is made and only local data is removed.
        if (!TextUtils.isEmpty(conversation.getLastMsgId())) {
            // keepConv false, starting index 0 and a maximum of 3 allow up to three calls on
            // repeated code-1 errors. The call is asynchronous, so local deletion below proceeds
            // whatever the server answers.
            markDeleteConversation(conversation.getUniqueId(), conversation.getLastMsgId(), false, 0, 3);
        }
        // 清空本地消息
        localDao.deleteAllMessages(conversation.getUniqueId());

        // The DAO deletes by persisted object, so the stored row is looked up by unique id first.
        ConversationPO currentConv = conversationDao.queryConversation(conversation.getUniqueId());
        boolean isSuccess = (conversationDao.delete(currentConv) > 0);
        DataSdkLogger.info("ConversationDeleteNode", "deleteConvsation " + isSuccess);
        if (isSuccess) {
            // The event carries the caller's Conversation object as passed in.
            SdkInstance.getInstance(uid).getConversationSyncService().postDeletedEvent(Collections.singletonList(conversation));
        }
        return isSuccess;
    }


    public boolean deleteLocalConversation(String convUid) {
        DataSdkLogger.infoWithArgs("ConversationDeleteNode","localDeleteMsgConv uid %s", convUid);
        localDao.deleteAllMessages(convUid);
        ConversationPO currentConv = conversationDao.queryConversation(convUid);
        boolean isSuccess = (conversationDao.delete(currentConv) > 0);
        if (isSuccess) {
            // With only an id available, the event's Conversation is rebuilt from the queried row
            // before it was deleted.
            SdkInstance.getInstance(uid).getConversationSyncService().postDeletedEvent(Collections.singletonList(ConversationConvert.toConversation(uid, currentConv)));
        }
        return isSuccess;
    }

    /**
     * The uid parameter is the conversation's unique id, shadowing the account uid field that
     * deleteHttpCall already holds. With retryIndex 0 and retryMax 3, at most three calls are
     * made.
     */
    public void markDeleteConversation(String uid, String lastMsgId, boolean keepConv, int retryIndex, int retryMax) {
        deleteHttpCall.deleteConv(uid, lastMsgId, keepConv, new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                onDeleteSuccess(data);
            }

            public void onDeleteSuccess(Boolean data) {
                // Removal matches only if uid, lastMsgId and keepConv serialize to the same JSON
                // stored on failure.
                retryQueue.removeRetry(JsonUtil.toJson(new DeleteLocalInfo(uid, lastMsgId, keepConv)));

            }

            @Override
            public void onError(String errorCode, Object errorMsg) {
                // Only an Integer payload of 1 is recorded and retried; other errors leave no
                // retry entry.
                if (errorMsg instanceof Integer && UnboxGuard.unboxInteger((Integer) errorMsg) == 1) {
                    DataSdkLogger.errorWithArgs("ConversationDeleteNode", "markConversationRead onError uid %s ", uid);
                    retryQueue.incrementRetry(JsonUtil.toJson(new DeleteLocalInfo(uid, lastMsgId, keepConv)));

                    // Example: with retryMax 3, indexes 0, 1 and 2 run and index 2 stops because 3
                    // < 3 is false.
                    if (retryIndex + 1 < retryMax) {
                        markDeleteConversation(uid, lastMsgId, keepConv, retryIndex + 1, retryMax);
                    }
                }
            }
        });
    }

    public void retryPendingDeletes() {
        Map<String, Integer> retryList = retryQueue.loadRetryMap();
        if (NullSafeOps.safeMapSize(retryList) == 0) {
            return;
        }

        Set<String> keys = retryList.keySet();
        for (String key : keys) {
            DataSdkLogger.infoWithArgs("ConversationDeleteNode", "ConversationDeleteNode onEnterBackground str %s ", key);
            DeleteLocalInfo deleteLocalInfo = JsonUtil.fromJson(key, DeleteLocalInfo.class);
            if (deleteLocalInfo == null) {
                continue;
            }

            // Indexes of 0 and 0 mean a failed replay only increments its stored entry and issues
            // no further immediate calls.
            markDeleteConversation(deleteLocalInfo.uid, deleteLocalInfo.lastMsgId, deleteLocalInfo.keepConv, 0, 0);
        }
    }

    /**
     * Its JSON form, including keepConv, is the retry-store key, so two deletes that differ only
     * in keepConv are stored as separate entries.
     */
    static class DeleteLocalInfo implements Serializable {
        public String uid;
        public String lastMsgId;

        public DeleteLocalInfo(String uid, String lastMsgId, boolean keepConv) {
            this.uid = uid;
            this.lastMsgId = lastMsgId;
            this.keepConv = keepConv;
        }

        public boolean keepConv;

        @Override
        public String toString() {
            return "DeleteLocalInfo{" +
                    "uid='" + uid + '\'' +
                    ", lastMsgId='" + lastMsgId + '\'' +
                    ", keepConv=" + keepConv +
                    '}';
        }
    }
}
