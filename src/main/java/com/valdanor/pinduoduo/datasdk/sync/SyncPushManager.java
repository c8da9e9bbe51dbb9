/*
 * Entry point for sync pushes: onPush parses each message on the ChatTriggerSync pool and routes
 * it by push_type. A push either feeds SyncDataFromRemote pulls and direct item handling, or goes
 * to the callbacks registered per push type in listeners. A single lazily created instance owns
 * one SyncDataFromRemote and the listener map.
 */
package com.valdanor.pinduoduo.datasdk.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.sync.bean.PushMessage;
import com.valdanor.pinduoduo.datasdk.sync.bean.SyncDataItem;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncPushManager {
    /**
     * Maps push_type to its callbacks. dispatchPush reads this map, and handlePushData calls
     * dispatchPush only for type 3.
     */
    private ConcurrentHashMap<Integer, Set<SyncCallback>> listeners = new ConcurrentHashMap<>();
    private SyncDataFromRemote remoteSync = new SyncDataFromRemote();

    /**
     * The holder class defers creation until getInstance is first called, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final SyncPushManager INSTANCE = new SyncPushManager();
    }

    public static SyncPushManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SyncPushManager() {
    }

    /**
     * Replaces, in place, each array element that wraps its payload under "message" with that
     * inner object. Every element must be a JSON object, or getAsJsonObject throws.
     */
    private void unwrapMessages(SyncDataItem syncDataItem) {
        JsonArray data = syncDataItem.data;
        if (data == null || data.size() == 0) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            JsonObject wrapperMessage = data.get(i).getAsJsonObject();
            if (wrapperMessage.has("message")) {
                data.set(i, wrapperMessage.get("message").getAsJsonObject());
            }
        }
    }

    private void handlePushData(String pushMsg) {
        PushMessage pushMessage = JsonUtil.fromJson(pushMsg, PushMessage.class);
        if (pushMessage == null || pushMessage.push_data == null) {
            DataSdkLogger.error("SyncService", "doHandleSyncPushData, pushMessage or push_data is null");
            return;
        }
        if (pushMessage.push_type == 1 || pushMessage.push_type == 4 || pushMessage.push_type == 2) {
            SyncDataItem syncDataItem = JsonUtil.convert(pushMessage.push_data, SyncDataItem.class);
            if (syncDataItem == null) {
                return;
            }
            unwrapMessages(syncDataItem);
            // Type 1 only triggers a pull for the item's type. Type 2 first applies the pushed
            // item directly, then pulls to catch anything the cursor still lacks.
            if (pushMessage.push_type == 1) {
                syncSeqTypes(Collections.singletonList(syncDataItem.seqType));
            } else if (pushMessage.push_type == 2) {
                remoteSync.handleSingleSyncData(syncDataItem, 2);
                syncSeqTypes(Collections.singletonList(syncDataItem.seqType));
            }
        } else if (pushMessage.push_type == 3) {
            // Type 3 skips seq handling and goes to listeners; any type not tested here is
            // dropped.
            dispatchPush(pushMessage);
        }
    }

    public void syncSeqTypes(List<Integer> seqTypes) {
        DataSdkLogger.infoWithArgs("SyncService", "sync %s", seqTypes);
        remoteSync.sync(seqTypes);
    }

    public void onPush(String pushMsg) {
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.ChatTriggerSync, "SyncService#handleSyncPushData", () -> handlePushData(pushMsg));
    }

    /**
     * Synchronized so that dispatches run one at a time across the pool's threads.
     */
    public synchronized void dispatchPush(PushMessage pushMessage) {
        if (pushMessage == null) {
            return;
        }
        Set<SyncCallback> callbackSet = (Set<SyncCallback>) NullSafeOps.safeConcurrentMapGet(listeners, pushMessage.push_type);
        if (callbackSet != null) {
            for (SyncCallback callback : callbackSet) {
                callback.onData(pushMessage.push_data);
            }
        }
    }
}
