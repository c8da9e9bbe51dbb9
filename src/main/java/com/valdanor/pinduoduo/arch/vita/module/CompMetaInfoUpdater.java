/*
 * Runs a one-time refresh of locally stored component metadata. checkUpdate needs the experiment
 * flag to be on and the app to be in the foreground. It then reads a stored meta version from the
 * file manager's key-value store and, while that version is below 1, schedules update on the BS
 * pool after delayMillis. update puts every local component's unique name into one FetchReq,
 * attaches their local virtual versions and fetches. A successful response is converted to local
 * infos and written back through LocalCompInfoManager, then the stored version becomes 1, so later
 * checks schedule nothing.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.so.VirtualVersions;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CompMetaInfoUpdater {

    @NonNull
    private final LocalCompInfoManager localCompInfoManager;
    @NonNull
    private final VirtualVersions virtualVersions;
    @NonNull
    private final IVitaFileManager vitaFileManager;
    @NonNull
    private final IForeground foreground;
    @NonNull
    private final IConfigCenter configCenter;
    @NonNull
    private final VitaClient vitaClient;

    /**
     * Wait in milliseconds between checkUpdate scheduling the work and update running.
     */
    private final long delayMillis;

    private static final String TAG = "Vita.CompMetaInfoUpdater";
    // 存储本地当前组件 majorVersion 信息
    private static final String CURRENT_COMP_META_INFO_VERSION = "vita_current_comp_meta_info_version";

    public CompMetaInfoUpdater(@NonNull LocalCompInfoManager localCompInfoManager,
                               @NonNull VirtualVersions virtualVersions,
                               @NonNull IVitaFileManager vitaFileManager,
                               @NonNull IForeground foreground,
                               @NonNull IConfigCenter configCenter,
                               @NonNull VitaClient vitaClient) {
        // Defaults the delay to 5 * 1000 = 5000 ms.
        this(localCompInfoManager, virtualVersions, vitaFileManager, foreground, configCenter, vitaClient, 5 * 1000L);
    }

    public CompMetaInfoUpdater(@NonNull LocalCompInfoManager localCompInfoManager,
                               @NonNull VirtualVersions virtualVersions,
                               @NonNull IVitaFileManager vitaFileManager,
                               @NonNull IForeground foreground,
                               @NonNull IConfigCenter configCenter,
                               @NonNull VitaClient vitaClient,
                               long delayMillis) {
        this.localCompInfoManager = localCompInfoManager;
        this.virtualVersions = virtualVersions;
        this.vitaFileManager = vitaFileManager;
        this.foreground = foreground;
        this.configCenter = configCenter;
        this.vitaClient = vitaClient;
        this.delayMillis = delayMillis;
    }

    @WorkerThread
    public void checkUpdate() {
        // The switch counts as on only when the experiment value is exactly the string "true"; an
        // unset key falls back to "false", so the check is off by default.
        if (!TextUtils.equals("true", configCenter.getExpValue("vita_switch_check_comp_meta_info_update", "false"))) {
            return;
        }

        if (foreground.isBackground()) {
            return;
        }

        Logger.info(TAG, "checkUpdate, start");

        // Reads 0 when the key was never written, which is below the target 1, so a fresh install
        // schedules an update; once update stores 1, this branch is skipped.
        int currentVersion = vitaFileManager.getMmkv().getInt(CURRENT_COMP_META_INFO_VERSION, 0);
        if (currentVersion < 1) {
            Logger.info(TAG, "checkUpdate, ready to update, currentVersion: %s, targetVersion: %s", currentVersion, 1);
            // The work runs on the BS pool after delayMillis, not on the calling worker thread.
            ThreadPoolManager.getInstance().executeDelayed(ThreadBiz.BS, "CompMetaInfoUpdater#checkUpdate", () -> update(), delayMillis);
        }
    }

    @WorkerThread
    private void update() {
        Logger.info(TAG, "update, start");

        // 循环取出本地所有组件名称，并做 fetch 查询
        Collection<LocalComponentInfo> allLocalComps = localCompInfoManager.getAllLocalComps();
        // With no local components there is nothing to fetch, so the version is marked done at
        // once; without this write, every later check would schedule the same empty pass again.
        if (allLocalComps.isEmpty()) {
            Logger.warn(TAG, "update, local component is empty!");
            vitaFileManager.getMmkv().putInt(CURRENT_COMP_META_INFO_VERSION, 1).commit();
            return;
        }

        FetchReq fetchReq = new FetchReq();
        for (LocalComponentInfo localComponentInfo : allLocalComps) {
            // Each local component becomes one request entry, built from its uniqueName alone.
            fetchReq.getComponents().add(UpdateComp.ofName(localComponentInfo.uniqueName));
        }

        // Virtual versions are looked up for the names just added, so this must come after the
        // loop has filled the component list.
        fetchReq.setVirtualVersions(virtualVersions.getLocalVirtualVersions(fetchReq.getComponentNames()));

        Logger.info(TAG, "update, start fetch, fetchReq: %s", fetchReq);
        vitaClient.fetch(fetchReq, (resultCode, fetchResp) -> {
            // Success means result code 0 with a non-null response; any other outcome only logs,
            // leaving the stored version below 1 so the next checkUpdate tries again.
            if (resultCode == 0 && fetchResp != null) {
                Logger.info(TAG, "update, fetch success, fetchResp: %s", fetchResp);

                // 获取查询结果后进行元数据更新
                List<LocalComponentInfo> toUpdateComps = new ArrayList<>();
                Iterator iterator = SafeCalls.iterator(fetchResp.getLatestComponents());
                while (iterator.hasNext()) {
                    RemoteComponentInfo remoteComponentInfo = (RemoteComponentInfo) iterator.next();
                    // Entries that are null or have an empty componentId are dropped before
                    // conversion.
                    if (remoteComponentInfo != null && !TextUtils.isEmpty(remoteComponentInfo.componentId)) {
                        toUpdateComps.add(RemoteComponentInfo.toLocalInfo(remoteComponentInfo));
                    }
                }
                // Even when no entry survives the filter, a successful fetch still marks the
                // version as 1 below.
                if (!toUpdateComps.isEmpty()) {
                    Logger.info(TAG, "update, update local comps, " + "toUpdateComps: %s", JSONFormatUtils.toJson(toUpdateComps));
                    localCompInfoManager.updateLocalComps(toUpdateComps);
                }

                // 更新查询完后写入本地目前的 meta 版本
                vitaFileManager.getMmkv().putInt(CURRENT_COMP_META_INFO_VERSION, 1).commit();
            } else {
                Logger.warn(TAG, "update, vita client fetch result code: %s", resultCode);
            }
        });
    }
}
