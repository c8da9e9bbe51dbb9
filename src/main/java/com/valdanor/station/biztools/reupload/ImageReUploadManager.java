/*
 * Keeps a per-user queue of pending re-upload items. The queue is persisted as a JSON list in a
 * key-value store under the current uid, and each item is handed to the ReUploadExecutor
 * registered for its type after a delay. addImage appends an item and saves the list. The first
 * item in an empty list schedules a run 30 minutes later. notifyUserInfoChange reloads the list
 * when the session uid changes and schedules the run for whatever is left of the first item's 30
 * minutes. uploadLocalImage allows one delayed task per uid. When that task fires it calls
 * executePending, which snapshots and clears the list and its stored entry before dispatching the
 * items.
 */
package com.valdanor.station.biztools.reupload;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageReUploadManager {
    private static final String TAG = "ImageReUploadManager";
    private static ImageReUploadManager instance;
    /**
     * Set when items are queued or reloaded and cleared when they are dispatched; needReUpload
     * reports it.
     */
    private boolean reUploadPending = false;
    private final StoreFactory.Store imageCache;
    /**
     * Maps an item type to its executor. Items whose type has no entry are dropped when
     * dispatched.
     */
    Map<Integer, ReUploadExecutor> executors;
    /**
     * Holds the in-memory queue for the current uid and also serves as the lock for queue, flag
     * and store updates.
     */
    private final List<ReUploadItem> pendingItems;
    /**
     * Volatile because the delayed task reads it on a pool thread to check whether the user has
     * changed since scheduling.
     */
    private volatile String uid;
    /**
     * Holds the uids that have a delayed task outstanding; it is guarded by its own monitor.
     */
    private Set<String> waitingUids;
    private final Gson gson;

    private ImageReUploadManager() {
        imageCache = StoreManager.getInstance().getStore("image_upload", false);
        executors = new HashMap<>();
        pendingItems = new LinkedList<>();
        waitingUids = new HashSet<>();
        gson = new Gson();
    }

    public static ImageReUploadManager getInstance() {
        if (instance == null) {
            instance = new ImageReUploadManager();
        }
        return instance;
    }

    /**
     * 获取本地图片信息
     */
    private List<ReUploadItem> getLocalImage(String uid) {
        Logger.i(TAG, "getLocalImage, uid: " + uid);

        // With an empty or null uid the method returns an empty list without reading the store.
        if (TextUtils.isEmpty(uid)) {
            return new ArrayList<>();
        }

        // The entry holds the JSON array that addImage writes with Gson under the uid key.
        String json = imageCache.getString(uid, null);
        Logger.i(TAG, "getLocalImage from mmkv: " + json);

        return JSONFormatUtils.fromJson2List(json, ReUploadItem.class);
    }

    private void executePending() {
        Logger.i(TAG, "excute, uid: " + uid);

        LinkedList<ReUploadItem> _pendingItems;
        // The list is copied and cleared under the lock so executors run outside it, and an
        // addImage during dispatch starts a fresh list.
        synchronized (pendingItems) {
            _pendingItems = new LinkedList<>(pendingItems);
            pendingItems.clear();
            reUploadPending = false;
            // The stored entry is overwritten with null so that a later reload does not resend the
            // dispatched items.
            imageCache.putString(uid, null);
        }

        for (Iterator<ReUploadItem> it = NullSafeOps.safeListIterator(_pendingItems); it.hasNext(); ) {
            ReUploadItem item = it.next();
            // Items that are null or have an unregistered type are skipped. They are already gone
            // from both the list and the store.
            if (item != null && executors.containsKey(item.type)) {
                NullSafeOps.safeMapGet(executors, item.type).excute(item);
            }
        }
    }

    public void refresh() {
        // If the uid has not changed this returns early, so nothing is reloaded.
        notifyUserInfoChange();
    }

    public void registerExecutor(int type, ReUploadExecutor executor){
        // A second registration for the same type replaces the first.
        NullSafeOps.safeMapPut(executors, type, executor);
    }
    /**
     * uid变更时，从本地缓存重新加载该用户的待上传列表
     */
    public void notifyUserInfoChange() {
        Logger.i(TAG, "notifyUserInfoChange");
        String newUid = AppSession.getInstance().getUserInfo().getUid();
        // A null newUid never takes this early return, so it always resets the queue.
        if (newUid != null && NullSafeOps.safeStringEquals(newUid, this.uid)) {
            Logger.i(TAG, "uid is equals, just return");
            return;
        }

        // The old user's stored list is overwritten with null only while the in-memory queue still
        // holds items. If the queue is empty, the entry is left untouched.
        if (!TextUtils.isEmpty(this.uid) && NullSafeOps.safeListSize(pendingItems) != 0) {
            imageCache.putString(this.uid, null);
        }

        this.uid = newUid;
        synchronized (pendingItems) {
            pendingItems.clear();
            pendingItems.addAll(getLocalImage(newUid));

            reUploadPending = NullSafeOps.safeListSize(pendingItems) > 0;

            if (NullSafeOps.safeListSize(pendingItems) != 0) {
                ReUploadItem firstItem = NullSafeOps.safeListGet(pendingItems, 0);
                // The delay is what remains of 30 minutes since the first item was created. An
                // item created 10 minutes ago gives 1,800,000 − 600,000 = 1,200,000 ms. An item
                // older than 30 minutes gives a negative value, which uploadLocalImage clamps to
                // 0.
                uploadLocalImage(30 * 60 * 1000 - (TimeStamp.getRealLocalTimeV2() - firstItem.timeStamp));
            }
        }
    }

    /**
     * 待上传列表最多保留20条，超过时直接返回
     */
    public void addImage(ReUploadItem item) {
        // Items are not accepted before a uid is known, because the store key is the uid.
        if (TextUtils.isEmpty(this.uid) || item == null) {
            Logger.i(TAG, "addImage, uid is null, just return");
            return;
        }

        Logger.i(TAG, "addImage, uid: " + uid);
        synchronized (pendingItems) {
            // The cap is 20: a 21st item is dropped without being stored or changing the flag.
            if (NullSafeOps.safeListSize(pendingItems) >= 20) {
                Logger.i(TAG, "over max size, just return");
                return;
            }
            pendingItems.add(item);
            reUploadPending = true;
            // The whole list is rewritten on every add, so the store always mirrors the queue.
            imageCache.putString(this.uid, gson.toJson(pendingItems));
            // Only the first item schedules a run. Later items are dispatched by that same run.
            if (NullSafeOps.safeListSize(pendingItems) == 1) {
                uploadLocalImage(30 * 60 * 1000L);
            }
        }
    }

    public boolean needReUpload() {
        Logger.i(TAG, "needReUpload:" + reUploadPending);
        return reUploadPending;
    }

    /**
     * 上传本地缓存的图片
     * @param delay 延时时间
     */
    public void uploadLocalImage(long delay) {
        Logger.i(TAG, "upLoadLocalImage, delay: " + delay);
        // Negative delays (overdue items) are treated as run now.
        long newDelay = delay <= 0 ? 0 : delay;

        // The uid is captured at scheduling time so the task can tell whether the user has changed
        // before it fires.
        String currentUid = this.uid;
        synchronized (waitingUids) {
            // A second call for a uid that is already waiting is ignored, including its delay,
            // until the pending task finishes.
            if (waitingUids.contains(currentUid)) {
                Logger.i(TAG, currentUid + "is waiting, just return");
                return;
            }

            waitingUids.add(currentUid);
        }

        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "ImageReUploadManager#upLoadLocalImage", new Runnable() {
            @Override
            public void run() {
                // If the uid changed before the task fires, nothing runs; the uid is released
                // from waitingUids either way so a later schedule for it is not skipped.
                if (NullSafeOps.safeStringEquals(currentUid, uid)) {
                    executePending();
                }
                synchronized (waitingUids) {
                    waitingUids.remove(currentUid);
                }
            }
        }, newDelay);
    }
}
