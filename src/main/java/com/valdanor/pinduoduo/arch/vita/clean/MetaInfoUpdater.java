/*
 * Refreshes local component metadata once per stored schema version by asking the server about
 * every installed component. checkUpdate checks its gates on the caller's thread. If the version
 * stored in the key-value store is below the current one, it schedules startUpdate after
 * delayMillis. startUpdate builds a request with all local names and their virtual versions, and
 * passes onFetchResult to the fetch client as the callback. The stored version is written only
 * after an empty local set or a successful fetch, so a failed fetch leaves it unchanged and a
 * later checkUpdate schedules another run.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MetaInfoUpdater {

    private static final String TAG = "Vita.CompMetaInfoUpdater";

    /**
     * Target for the stored version; raising it makes every install whose stored value is lower
     * run the update once more.
     */
    private static final int CURRENT_COMP_META_INFO_VERSION = 1;

    private final LocalComponentManager compStore;
    private final VirtualVersionManager metaStore;
    private final ComponentManager2 prefs;
    private final ExecutionGuard appState;
    private final ConfigProvider configProvider;
    private final ComponentApi fetcher;
    /**
     * Wait before startUpdate runs; the six-argument constructor uses 5000 ms.
     */
    private final long delayMillis;

    public MetaInfoUpdater(LocalComponentManager compStore, VirtualVersionManager metaStore, ComponentManager2 prefs, ExecutionGuard appState, ConfigProvider configProvider, ComponentApi fetcher) {
        this(compStore, metaStore, prefs, appState, configProvider, fetcher, 5000L);
    }

    public MetaInfoUpdater(LocalComponentManager compStore, VirtualVersionManager metaStore, ComponentManager2 prefs, ExecutionGuard appState, ConfigProvider configProvider, ComponentApi fetcher, long delayMillis) {
        this.compStore = compStore;
        this.metaStore = metaStore;
        this.prefs = prefs;
        this.appState = appState;
        this.configProvider = configProvider;
        this.fetcher = fetcher;
        this.delayMillis = delayMillis;
    }

    private void startUpdate() {
        Logger.i(TAG, "update, start");
        Collection<LocalComponentInfo> localComponentInfos = compStore.getAllComponents();
        // With nothing to refresh, the target version is stored at once so that later checks stop
        // scheduling runs.
        if (localComponentInfos.isEmpty()) {
            Logger.w(TAG, "update, local component is empty!");
            prefs.getKvStore().
                    putInt("vita_current_comp_meta_info_version", CURRENT_COMP_META_INFO_VERSION).
                    commit();
            return;
        }
        FetchReq fetchReq = new FetchReq();

        // Each local component becomes a name-only entry. The virtual versions are then looked up
        // for exactly those names, so this loop must run first.
        for (LocalComponentInfo info : localComponentInfos) {
            UpdateComp updateComp = UpdateComp.ofName(info.uniqueName);
            fetchReq.getComponents().add(updateComp);
        }

        fetchReq.setVirtualVersions(
                metaStore.getVirtualVersions(fetchReq.getComponentNames())
        );

        Logger.i(TAG, "update, start fetch, fetchReq: %s", fetchReq);
        // The callback passes the constant as targetVersion, which is the value onFetchResult
        // writes back on success.
        fetcher.fetch(fetchReq, (code, resp) -> onFetchResult(CURRENT_COMP_META_INFO_VERSION, code, resp));
    }

    private void onFetchResult(int targetVersion, int code, FetchResp resp) {
        // Success needs both a zero code and a non-null response; any other result returns before
        // the version is written.
        if (code == 0 && resp != null) {
            Logger.i(TAG, "update, fetch success, fetchResp: %s", resp);
        } else {
            Logger.w(TAG, "update, vita client fetch result code: %s", code);
            return;
        }

        List<LocalComponentInfo> toUpdateComps = new ArrayList<>();
        // Entries that are null or have an empty component id are dropped, and the rest become
        // local records. E.g. three entries, one null and one with an empty id, leave one record.
        Iterator<RemoteComponentInfo> r = NullSafeOps.safeListIterator(resp.getLatestComponents());
        while (r.hasNext()) {
            RemoteComponentInfo rci = r.next();
            if (rci == null) {
                continue;
            }

            if (TextUtils.isEmpty(rci.componentId)) {
                continue;
            }

            toUpdateComps.add(RemoteComponentInfo.toLocalInfo(rci));
        }

        if (!toUpdateComps.isEmpty()) {
            Logger.i(TAG, "update, update local comps, toUpdateComps: %s",
                    JSONFormatUtils.toJson(toUpdateComps));
            // Every converted record goes to deleteComponents. Then, when the AB switch (default
            // on) allows, each id the separate-patch manager recognizes gets a state-change notice
            // on the file store.
            compStore.deleteComponents(toUpdateComps);
            if (AbTest.isTrue("enable_update_file_separate_info", true)) {
                Iterator<LocalComponentInfo> toUpdateCompsIterable = NullSafeOps.safeListIterator(toUpdateComps);
                while (toUpdateCompsIterable.hasNext()) {
                    LocalComponentInfo localComponentInfo = toUpdateCompsIterable.next();
                    if (!VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(localComponentInfo.uniqueName)) {
                        continue;
                    }
                    VitaContext.getModuleProvider().getFileStore().notifyStateChange(localComponentInfo.uniqueName, false, false);
                }
            }
        }
        // Reached on every successful fetch, even when no entry survived filtering, so an empty
        // server list still marks the update as done.
        prefs.getKvStore().
                putInt("vita_current_comp_meta_info_version", targetVersion).
                commit();
    }

    public void checkUpdate() {
        // The config value must be exactly the string true; a missing key falls back to false and
        // stops here.
        if (!TextUtils.equals("true", configProvider.getStringOrDefault("vita_switch_check_comp_meta_info_update", "false"))) {
            return;
        }
        // When the guard reports non-empty, nothing is scheduled; ReadTestPatrol checks the same
        // guard before reading.
        if (appState.isNotEmpty()) {
            return;
        }

        Logger.i(TAG, "checkUpdate, start");
        // A missing key reads as 0, so a fresh install is below version 1 and schedules an update.
        int currentMetaVersion = prefs.getKvStore().
                getInt("vita_current_comp_meta_info_version", 0);
        if (currentMetaVersion < CURRENT_COMP_META_INFO_VERSION) {
            Logger.i(TAG, "checkUpdate, ready to update, currentVersion: %s, targetVersion: %s",
                    currentMetaVersion, CURRENT_COMP_META_INFO_VERSION);
            // Scheduling records nothing, so each checkUpdate call made before a fetch succeeds
            // can schedule its own run.
            ThreadPool.getInstance().delayTask(ThreadBiz.BS,
                    "CompMetaInfoUpdater#checkUpdate",
                    this::startUpdate,
                    delayMillis);
        }
    }
}
