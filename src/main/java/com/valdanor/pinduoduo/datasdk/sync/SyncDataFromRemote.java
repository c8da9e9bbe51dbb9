/*
 * Pulls incremental data per sequence type over HTTP, hands it to the registered consumer service
 * and advances the cursors stored in SeqStore. sync schedules work on the ChatTriggerSync pool.
 * That work reads each type's stored seqId, posts the values as a syncKey array, and handles the
 * result on the same pool. handleSingleSyncData decides for each returned item whether to deliver
 * its data, whether to move the cursor and whether more pages remain. Types with more pages are
 * pulled again recursively until a response reports no more for them. The same method also applies
 * items that arrive as pushes.
 */
package com.valdanor.pinduoduo.datasdk.sync;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.service.IHttpCallService;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.sync.bean.SyncDataItem;
import com.valdanor.pinduoduo.datasdk.sync.bean.SyncInputItem;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SyncDataFromRemote {

    /**
     * Builds one request for all the given types. Nothing is sent while logged out, and errors are
     * only logged, so a failed pull is not retried here.
     */
    private void pullSyncData(List<SyncInputItem> syncInputItemList) {
        // 未登录状态下，不进行同步
        if (!Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).isLogin()) {
            DataSdkLogger.error("SyncService", "sync failed not login");
            return;
        }

        SyncRequest request = new SyncRequest();
        JsonArray syncKey = new JsonArray();
        // Each item becomes {seqId, seqType}; for example, type 3 at seqId 10 gives
        // [{"seqId":10,"seqType":3}].
        ListStream.of(syncInputItemList).forEach(item -> addSyncKey(syncKey, item));
        request.syncKey = syncKey;
        // Captured before the call so the response can be checked against the user who is logged
        // in when it arrives.
        final String loginUserId = Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).getLoginUserId();

        DataSdkLogger.info("SyncService", "sync begin " + JsonUtil.toJson(request));
        syncHttpCall(request, new RequestCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                handleSyncResponse(jsonObject);
            }

            @Override
            public void onError(String message, Object error) {
                DataSdkLogger.error("SyncService", "error " + JsonUtil.toJson(message));
            }

            private void handleSyncResponse(JsonObject jsonObject) {
                if (jsonObject == null || JsonHelper.getElement(jsonObject, "result") == null) {
                    DataSdkLogger.error("SyncService", "sync failed");
                    return;
                }
                // 防止登录用户已经变更, 正在进行的sync任务, 同新的用户登录
                if (!TextUtils.equals(loginUserId, Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).getLoginUserId())) {
                    DataSdkLogger.error("SyncService", "sync failed user changed");
                    return;
                }
                // Parsing happens on the callback thread. Per-item handling, which calls the
                // consumer and writes SeqStore, is moved to the ChatTriggerSync pool.
                SyncResponse syncResponse = JsonUtil.convert(JsonHelper.getElement(jsonObject, "result"), SyncResponse.class);
                ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.ChatTriggerSync, "SyncDataFromRemote#syncRemote", () -> handleResponse(syncResponse));
            }

            private void handleResponse(SyncResponse syncResponse) {
                List<SyncInputItem> needSyncList = new ArrayList<>();
                if (syncResponse != null && syncResponse.syncData != null && NullSafeOps.safeListSize(syncResponse.syncData) > 0) {
                    Iterator<SyncDataItem> syncDataItemIterator = NullSafeOps.safeListIterator(syncResponse.syncData);
                    while (syncDataItemIterator.hasNext()) {
                        SyncDataItem syncDataItem = syncDataItemIterator.next();
                        boolean isSyncOver = handleSingleSyncData(syncDataItem, 1);
                        // The next request for this type uses the seqId from the response, not the
                        // stored cursor, so a page the consumer rejected is not requested again.
                        SyncInputItem syncInputItem = new SyncInputItem(syncDataItem.seqType, syncDataItem.seqId);
                        if (!isSyncOver) {
                            needSyncList.add(syncInputItem);
                        } else {
                            // Types reported finished, including resets and stale items, notify
                            // the consumer with finished=true. Types that still need data are not
                            // notified yet.
                            getConsumerService().onSyncDataFinish(syncDataItem.seqType, true);
                        }
                    }
                }
                if (NullSafeOps.safeListSize(needSyncList) > 0) {
                    // Only unfinished types are pulled again, each from its response seqId.
                    pullSyncData(needSyncList);
                }
            }
        });
    }

    private static void syncHttpCall(SyncRequest req, RequestCallback<JsonObject> callback) {
        IHttpCallService httpCallService = Router.build("chat_sdk_http_call_service").getModuleService(IHttpCallService.class);
        httpCallService.syncHttpCall(httpCallService.getCallApi().getSyncInboxPath(), req, callback);
        DataSdkLogger.info("SyncDataFromRemote", "SYNC_PATH " + " params " + JsonUtil.toJson(req));
    }

    private IConsumerSyncDataService getConsumerService() {
        return Router.build(IConsumerSyncDataService.CHAT_CONSUMER_SYNC_DATA_SERVICE).getModuleService(IConsumerSyncDataService.class);
    }

    private static void addSyncKey(JsonArray syncKey, SyncInputItem syncInputItem) {
        JsonObject o = new JsonObject();
        o.addProperty("seqId", syncInputItem.seqId);
        o.addProperty("seqType", syncInputItem.seqType);
        syncKey.add(o);
    }

    private void syncBySeqTypes(List<Integer> seqTypeList) {
        // Each type is paired with the cursor currently stored for it.
        List<SyncInputItem> syncInputList = ListStream.of(seqTypeList).map(SyncDataFromRemote::toSeqKey).toList();
        pullSyncData(syncInputList);
    }

    private static SyncInputItem toSeqKey(Integer seqType) {
        return new SyncInputItem(UnboxGuard.unboxInteger(seqType), SeqStore.getSeqId(UnboxGuard.unboxInteger(seqType)));
    }

    public void sync(List<Integer> seqTypeList) {
        // Returns at once; the stored seqIds are read on the pool thread, not on the caller's
        // thread.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.ChatTriggerSync, "SyncDataFromRemote#sync", () -> syncBySeqTypes(seqTypeList));
    }

    /**
     * @param type 1:http 2:ws
     */
    public boolean handleSingleSyncData(SyncDataItem syncDataItem, int type) {
        // The result is true when this type needs no further pull: after a reset, when the item is
        // not newer than the cursor, or when hasMore is false.
        AtomicReference<Boolean> isSyncOver = new AtomicReference<>(true);

        long curSeqId = SeqStore.getSeqId(syncDataItem.seqType);
        DataSdkLogger.info("SyncService", "handleSingleSyncData, curSeqId=" + curSeqId + ", syncDataItem =" + syncDataItem);

        if (syncDataItem.resetSeqId) {
            DataSdkLogger.info("SyncService", "error seqid and reset seqType = " + syncDataItem.seqType);
            // A reset takes the server's seqId as the new cursor without delivering any data, even
            // when that seqId is lower than the current one.
            SeqStore.setSeqId(syncDataItem.seqType, syncDataItem.seqId);
            return true;
        }

        // Items at or below the cursor are ignored and count as finished.
        if (syncDataItem.seqId > curSeqId) {
            boolean saveSeqSucc = getConsumerService().syncDataReceived(syncDataItem.seqType, syncDataItem.data.toString(), type);
            // The cursor moves only if the consumer accepted the data and the page starts at or
            // before the cursor. With cursor 10, base 8 and seqId 15, the cursor becomes 15. With
            // base 12, the page starts after the cursor, so it stays 10.
            if (saveSeqSucc && syncDataItem.baseSeqId <= curSeqId) {
                SeqStore.setSeqId(syncDataItem.seqType, syncDataItem.seqId);
            } else {
                DataSdkLogger.info("SyncService", "handleSingleSyncData, baseSeqId > maxSeqId,don't save seqId, baseSeqId = " + syncDataItem.baseSeqId + ", maxSeqId = " + curSeqId);
            }

            // hasMore is honoured even when the cursor was not moved.
            if (syncDataItem.hasMore) {
                DataSdkLogger.info("SyncService", "handleSingleSyncData, sync has more");
                isSyncOver.set(false);
            } else {
                DataSdkLogger.info("SyncService", "handleSingleSyncData, sync finish");
            }
        } else {
            DataSdkLogger.info("SyncService", "handleSingleSyncData, sync seqId less than or equal to curSeqId  seqType = " + syncDataItem.seqType + ", seqId = " + syncDataItem.seqId);
        }
        return UnboxGuard.unboxBoolean(isSyncOver.get());
    }

    /**
     * Shape of the "result" object; only syncData is read here.
     */
    public static class SyncResponse {
        public List<SyncDataItem> syncData;
        public long serverTime;
        public boolean throttling;
    }

    public static class SyncRequest {
        public JsonArray syncKey;
    }
}
