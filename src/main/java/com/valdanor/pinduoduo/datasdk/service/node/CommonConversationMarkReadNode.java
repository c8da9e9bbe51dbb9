/*
 * Sends mark-read requests for a conversation and keeps failed ones in a per-user persistent retry
 * store. Each entry's key is the JSON of (uid, ts, msgId). An error whose payload is the Integer 1
 * records a retry and, within the given count, calls again at once; success removes the entry.
 * retryPendingReads replays every stored entry once.
 */
package com.valdanor.pinduoduo.datasdk.service.node;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.service.httpcall.ConvMarkReadHttpCall;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CommonConversationMarkReadNode {
    private String uid;
    /**
     * Built with 10 and a key that includes the account uid, so each account keeps its own retry
     * store.
     */
    private RemoteRetryLocalNode retryQueue;

    public CommonConversationMarkReadNode(Context context, String uid) {
        this.uid = uid;
        retryQueue = new RemoteRetryLocalNode(10, retryKey(uid));
    }

    private String retryKey(String uid) {
        return "datasdk_mark_read_retry_" + uid;
    }

    /**
     * The uid parameter, which shadows the field, is the conversation being marked, while this.uid
     * selects the account for the HTTP call. With retryIndex 0 and retryCount 3, repeated code-1
     * errors produce at most three calls.
     */
    public void markConversationRead(String uid, String ts, String msgId, int retryIndex, int retryCount) {
        new ConvMarkReadHttpCall(this.uid).markRead(uid, msgId, new RequestCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean data) {
                onMarkReadSuccess(data);
            }

            public void onMarkReadSuccess(Boolean data) {
                // The key must be the same JSON that incrementRetry stored, so it is rebuilt from
                // the same three values.
                retryQueue.removeRetry(JsonUtil.toJson(new MarkReadLocalInfo(uid, ts, msgId)));
            }

            @Override
            public void onError(String errorCode, Object errorMsg) {
                // Only an Integer payload equal to 1 is recorded and retried; any other error is
                // dropped without a retry entry.
                if (errorMsg instanceof Integer && UnboxGuard.unboxInteger((Integer) errorMsg) == 1) {
                    DataSdkLogger.errorWithArgs("CommonConversationMarkReadNode", "markConversationRead onError uid %s ", uid);
                    retryQueue.incrementRetry(JsonUtil.toJson(new MarkReadLocalInfo(uid, ts, msgId)));
                    if (retryIndex + 1 < retryCount) {
                        markConversationRead(uid, ts, msgId, retryIndex + 1, retryCount);
                    }
                }
            }
        });
    }

    public void retryPendingReads() {
        Map<String, Integer> retryList = retryQueue.loadRetryMap();
        if (NullSafeOps.safeMapSize(retryList) == 0) {
            return;
        }
        Set<String> keys = retryList.keySet();
        // Stored keys are the JSON of MarkReadLocalInfo; a key that fails to parse returns null
        // and is skipped.
        for (String key : keys) {
            DataSdkLogger.infoWithArgs("CommonConversationMarkReadNode", "markConversationRead onEnterBackground str %s ", key);
            MarkReadLocalInfo markReadLocalInfo = JsonUtil.fromJson(key, MarkReadLocalInfo.class);
            if (markReadLocalInfo == null) {
                continue;
            }

            // Passing 0 for both index and count makes 0 + 1 < 0 false, so a replay that fails
            // again only increments its stored entry and does not chain further calls.
            markConversationRead(markReadLocalInfo.uid, markReadLocalInfo.ts, markReadLocalInfo.msgId, 0, 0);
        }
    }

    /**
     * Its JSON form is the retry-store key, so renaming a field would leave existing stored
     * entries unable to match removeRetry.
     */
    static class MarkReadLocalInfo implements Serializable {
        public MarkReadLocalInfo(String uid, String ts, String msgId) {
            this.uid = uid;
            this.ts = ts;
            this.msgId = msgId;
        }

        public String uid;
        public String ts;
        public String msgId;

        @Override
        public String toString() {
            return "MarkReadLocalInfo{" +
                    "uid='" + uid + '\'' +
                    ", ts='" + ts + '\'' +
                    ", msgId='" + msgId + '\'' +
                    '}';
        }
    }
}
