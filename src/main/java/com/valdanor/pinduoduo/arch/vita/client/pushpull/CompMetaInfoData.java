/*
 * Keeps a persisted cache of component metadata in a key-value store guarded by a cross-process
 * file lock, and folds pull and push responses into it. The constructor loads the cache under a
 * read lock and discards it when a previous write never finished. applyPullUpdate merges a full
 * pull response, while applyPushUpdate applies an incremental push only when its sequence follows
 * the local one. Both writers take the write lock through tryLock and release it through unlock,
 * which set and clear an is_updating flag around the writes. The in-memory MetaInfoModel is
 * replaced after each successful write and is read back through getMetaInfoModel.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.ComponentUploader;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushCompReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushResultReporter;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompMetaInfoData {

    /**
     * Each component's V3RespCompInfo is stored as JSON under its compId, next to the fixed keys
     * is_updating, user_seq, last_pull_time, abandon_list and comp_info_list.
     */
    protected ExtendedPreferences metaStore;

    /**
     * Stays null when the cache was discarded or the read lock could not be taken; applyPushUpdate
     * then does nothing until a pull rebuilds it.
     */
    private MetaInfoModel metaInfoModel;

    private final VLock fileLock;
    private final long lockTimeoutMs;

    public CompMetaInfoData() {
        metaStore = VitaContext.getDelegate().createFetcher("push_pull_comp_meta_mmkv", true, null);
        fileLock = VLock.getInstance(new File(VitaContext.getLockFileDir(), "comp_meta_info_v3.vlock"));
        lockTimeoutMs = 5000L;

        // If the read lock is not obtained within lockTimeoutMs (5000 ms), the error is reported
        // and the constructor returns with metaInfoModel still null.
        boolean readLocked = fileLock.tryLockRead("create", lockTimeoutMs);
        if (!readLocked) {
            VitaContext.getErrorReporter().onUnexpected("v3ReadLockFailed");
            return;
        }

        // is_updating defaults to true, so an empty store is cleared just like a store whose last
        // write left the flag set; a user_seq of 0 also counts as no usable data.
        boolean isUpdating = metaStore.getBoolean("is_updating", true);
        long userSeq = metaStore.getLong("user_seq", 0);
        if (isUpdating || 0 == userSeq) {
            metaStore.clear();
        } else {
            long lastPullTime = metaStore.getLong("last_pull_time", -1);
            List<String> abandonList = JSONFormatUtils.fromJson2List(metaStore.getRawString("abandon_list"), String.class);
            List<String> compNames = JSONFormatUtils.fromJson2List(metaStore.getRawString("comp_info_list"), String.class);
            Map<String, V3RespCompInfo> compInfoMap = new HashMap<>();
            // Entries whose JSON does not parse to a V3RespCompInfo are skipped, so the model may
            // hold fewer components than comp_info_list names.
            for (Iterator<String> iterator = NullSafeOps.safeListIterator(compNames); iterator.hasNext(); ) {
                String compName = iterator.next();
                V3RespCompInfo v3RespCompInfo = JSONFormatUtils.fromJson(metaStore.getRawString(compName), V3RespCompInfo.class);
                if (v3RespCompInfo != null) {
                    NullSafeOps.safeMapPut(compInfoMap, compName, v3RespCompInfo);
                }
            }
            metaInfoModel = new MetaInfoModel(abandonList, compInfoMap, lastPullTime, userSeq);
        }
        fileLock.unlockRead("create");
    }

    /**
     * Sets is_updating only after the write lock is held, so a crash during the following writes
     * leaves the flag set and the next constructor clears the store.
     */
    private boolean tryLock(String caller, long timeoutMSecs) {
        boolean writeLocked = fileLock.tryLockWrite(caller, timeoutMSecs);
        if (writeLocked) {
            metaStore.putBoolean("is_updating", true);
            return true;
        } else {
            VitaContext.getErrorReporter().onUnexpected("v3TryLockFailed");
            return false;
        }
    }

    /**
     * Clears the flag before releasing the lock, so callers must reach it only after every write
     * of an update is done.
     */
    private void unlock(String caller) {
        metaStore.putBoolean("is_updating", false);
        fileLock.unlockWrite(caller);
    }

    public void applyPullUpdate(PullResp resp) {
        Logger.i("Vita.PullPush.CompMetaInfoData", "execute pull update, user_seq : %s", resp.getUserSeq());
        List<RemoteComponentInfo> pulledComponentInfos = new ArrayList<>();

        // Collects the gray and released info of each pulled entry before locking; an entry
        // holding both kinds contributes two upload items.
        for (Iterator<V3RespCompInfo> iterator = NullSafeOps.safeListIterator(resp.getLatest()); iterator.hasNext(); ) {
            V3RespCompInfo v3RespCompInfo = iterator.next();
            V3RemoteComponentInfo grayCompInfo = v3RespCompInfo.buildGrayCompInfo();
            V3RemoteComponentInfo releaseCompInfo = v3RespCompInfo.buildReleaseCompInfo();

            if (null != grayCompInfo) {
                pulledComponentInfos.add(grayCompInfo);
            }

            if (null != releaseCompInfo) {
                pulledComponentInfos.add(releaseCompInfo);
            }
        }

        // When the write lock is not obtained, the whole response is dropped, including the
        // upload.
        boolean locked = tryLock("rebuild", lockTimeoutMs);
        if (locked) {
            boolean rebuilt = false;
            try {
                long newUserSeq = resp.getUserSeq();

                // Existing entries stay, and a pulled entry replaces the one with the same compId.
                Map<String, V3RespCompInfo> compInfos = (metaInfoModel == null) ? new HashMap<>() : metaInfoModel.getCompMap();
                for (Iterator<V3RespCompInfo> iterator = NullSafeOps.safeListIterator(resp.getLatest()); iterator.hasNext(); ) {
                    V3RespCompInfo respCompInfo = iterator.next();
                    NullSafeOps.safeMapPut(compInfos, respCompInfo.compId, respCompInfo);
                    metaStore.putString(respCompInfo.compId, JSONFormatUtils.toJson(respCompInfo));
                }

                List<String> abandonList = resp.getAbandonList();
                long newLastPullTime = System.currentTimeMillis();

                metaStore.putString("comp_info_list", Arrays.toString(compInfos.keySet().toArray()));
                metaStore.putLong("user_seq", newUserSeq);
                // Unlike the component map, the abandon list is replaced by the response's list
                // rather than merged.
                metaStore.putString("abandon_list", Arrays.toString(resp.getAbandonList().toArray()));
                metaStore.putLong("last_pull_time", newLastPullTime);

                metaInfoModel = new MetaInfoModel(abandonList, compInfos, newLastPullTime, newUserSeq);
                rebuilt = true;
            } finally {
                // On an exception the lock is released without clearing is_updating, so the next
                // constructor discards the partly written store; the exception also skips the
                // upload.
                if (rebuilt) {
                    unlock("rebuild");
                } else {
                    fileLock.unlockWrite("rebuild");
                }
            }
        } else {
            return;
        }

        ComponentUploader.uploadComponents(pulledComponentInfos);
    }

    /**
     * apply push update
     */
    public void applyPushUpdate(PushResp resp) {
        // A push is a delta on top of local data, so without a model built by the constructor or a
        // pull there is nothing to apply it to.
        if (metaInfoModel == null) {
            Logger.i("Vita.PullPush.CompMetaInfoData", "has no local metaInfoModel");
            return;
        }
        boolean locked = tryLock("update", lockTimeoutMs);
        if (!locked) {
            return;
        }


        Logger.i("Vita.PullPush.CompMetaInfoData", "execute push update, current user_seq : %s, next user_seq : %s", metaInfoModel.getCheckTime(), resp.getUserSeq());
        // only apply a push that directly follows the local user_seq
        if ((metaInfoModel.getCheckTime() + 1) == resp.getUserSeq()) {

            // Example: a local sequence of 41 accepts a push of 42, while a push of 43 or 41 skips
            // this block and only takes and releases the lock.
            long newUserSeq = resp.getUserSeq();
            Map<String, V3RespCompInfo> compInfos = metaInfoModel.getCompMap();

            List<String> abandonList = metaInfoModel.getCompNames();
            for (Iterator<V3RemoteComponentInfo> iterator = NullSafeOps.safeListIterator(resp.getLatest()); iterator.hasNext(); ) {
                V3RemoteComponentInfo remoteComponentInfo = iterator.next();
                V3RespCompInfo v3RespCompInfo = (V3RespCompInfo) NullSafeOps.safeMapGet(compInfos, remoteComponentInfo.componentId);
                // Operation 1 either inserts a new entry or merges the item into the existing one,
                // then rewrites that entry's stored JSON.
                if (remoteComponentInfo.operation == 1) {
                    if (v3RespCompInfo == null) {
                        v3RespCompInfo = new V3RespCompInfo(remoteComponentInfo);
                        NullSafeOps.safeMapPut(compInfos, remoteComponentInfo.componentId, v3RespCompInfo);
                    } else {
                        v3RespCompInfo.updateRemoteInfo(remoteComponentInfo);
                    }
                    metaStore.putString(remoteComponentInfo.componentId, JSONFormatUtils.toJson(v3RespCompInfo));
                } else if (remoteComponentInfo.operation == 2) {
                    if (!abandonList.contains(remoteComponentInfo.componentId)) {
                        abandonList.add(remoteComponentInfo.componentId);
                    }
                    if (v3RespCompInfo != null) {
                        metaStore.remove(remoteComponentInfo.componentId);
                        compInfos.remove(remoteComponentInfo.componentId);
                    }
                }
            }

            // The abandon list is saved to the store along with the component list.
            metaStore.putString("comp_info_list", Arrays.toString(compInfos.keySet().toArray()));
            metaStore.putLong("user_seq", newUserSeq);
            metaStore.putString("abandon_list", Arrays.toString(abandonList.toArray()));

            // The previous update time is carried over and last_pull_time is not written, so only
            // a pull changes it.
            metaInfoModel = new MetaInfoModel(abandonList, compInfos, metaInfoModel.getUpdateTime(), newUserSeq);

            // Upload and reporting happen while the write lock is still held, unlike in
            // applyPullUpdate.
            ComponentUploader.uploadComponents(resp.getLatest());

            PushResultReporter.reportPushResponse(metaInfoModel.getCheckTime(), resp);
            PushCompReporter.reportPushComps(resp.getLatest());
        }


        unlock("update");
    }

    public MetaInfoModel getMetaInfoModel() {
        return metaInfoModel;
    }

}
