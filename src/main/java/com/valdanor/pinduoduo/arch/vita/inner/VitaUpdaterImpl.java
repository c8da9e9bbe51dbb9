/*
 * Finds components whose remote version is newer than the local one and turns them into a download
 * list. refresh builds a QueryReq from the component manager's update list, the virtual versions
 * and the local store entries, then sends it through the client off the main thread. onQueryResult
 * filters the returned components and queues the newer ones, then schedules server-requested
 * removals and offline index updates. On the protected fetch path, checkPreconditions strips
 * forbidden and background-disallowed entries from a FetchCompInfo map, and checkUpdateWithFetch
 * runs the same version comparison using per-component download flags. Every exit of the
 * comparison reports through notifyUpdateStart, and every filtered batch through
 * notifyUpdateFinish, on the VitaManagerImpl.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.NetworkUtils;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.clean.ReadyGate;
import com.valdanor.pinduoduo.arch.vita.clean.Refreshable;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentEntry;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentProvider;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SoDiffUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each call to refresh runs one query round. All instances share a static flag, so the foreground
 * listener is added at most once per process no matter how many updaters are built.
 */
public class VitaUpdaterImpl implements Refreshable {
    // set once the foreground listener has been registered
    private static final AtomicBoolean autoUpdateInProgress = new AtomicBoolean(false);
    /**
     * Supplies the components sent in each query. It is asked to scheduleAutoClean when the server
     * returns no latest components.
     */
    protected final ComponentManager2 componentManager;
    /**
     * Holds the virtual version map. The map trims the query's update list, is sent with the
     * request, and is compared against remote virtual versions in checkRemoteCompInfo.
     */
    protected final VirtualVersionManager localVersionStore;

    /**
     * Receives the checkUpdateAtDelay listener. Its isNotEmpty result decides whether
     * isBackgroundBlocked lets an update through.
     */
    protected final ExecutionGuard foregroundChecker;

    /**
     * Its listed entries are converted into the query's indices by buildUpdateCompList.
     */
    protected final ComponentProvider localCompStore;
    /**
     * Consulted only for update type 8, and may be null, in which case type 8 behaves like any
     * other type.
     */
    protected final ReadyGate backgroundPolicy;
    /**
     * Supplies the per-component AB mapping and evaluates flow-control keys in filterCustomComps.
     */
    protected final ConfigProvider abConfig;


    /**
     * Every dependency is assigned before registerForegroundListener runs, because the
     * registration uses foregroundChecker.
     */
    public VitaUpdaterImpl(ComponentManager2 componentManager,
                           VirtualVersionManager localVersionStore,
                           ExecutionGuard foregroundChecker,
                           ComponentProvider localCompStore,
                           ReadyGate backgroundPolicy,
                           ConfigProvider abConfig){
        this.componentManager = componentManager;
        this.localVersionStore = localVersionStore;
        this.foregroundChecker = foregroundChecker;
        this.localCompStore = localCompStore;
        this.backgroundPolicy = backgroundPolicy;
        this.abConfig = abConfig;
        registerForegroundListener();

    }

    private void registerForegroundListener() {
        // The AB switch is read on each construction. While it is off, nothing is registered and
        // the static flag stays false, so a later instance built with the switch on can still
        // register.
        if (!AbTest.isTrue("vita_enable_refactor_auto_update_7200", false)) {
            return;
        }
        // Lock-free early exit for secondary processes and for the case where a listener is
        // already in place.
        if (!ProcessUtil.isMainProcess() || autoUpdateInProgress.get()){
            return;
        }
        // Two threads constructing at once can both pass the unlocked check, so the flag is read
        // again under the lock to keep addListener to a single call.
        synchronized(autoUpdateInProgress){
            if(autoUpdateInProgress.get()){
                return;
            }
            foregroundChecker.addListener(VitaUpdaterImpl::checkUpdateAtDelay);
            autoUpdateInProgress.set(true);
        }

    }

    /**
     * Removes entries in place through the iterator, so the caller's list must support removal.
     * Dex-type entries go in safe mode, forbidden ids go when forbid mode is on, and ids whose
     * mapped AB key is enabled go last. Null entries are skipped but left in the list.
     */
    private void filterCustomComps(List<RemoteComponentInfo> remoteCompList) {
        if (!ABUtils.isCompAutoUpdateSwitch()) {
            Logger.i("Vita.VitaUpdaterImpl", "deleteCustomComp: ab_vita_comp_auto_update_swtich is false");
            return;
        }
        if (remoteCompList == null || remoteCompList.isEmpty()) {
            Logger.i("Vita.VitaUpdaterImpl", "deleteCustomComp: data is null or empty");
            return;
        }
        Map<String, String> compAbMap = null;
        // JSON object mapping component id to an AB key. When the config is empty, compAbMap stays
        // null and only the first two rules apply.
        String autoUpdateCompAbJson = abConfig.getConfiguration("component.auto_update_comp_ab", "");
        if (!TextUtils.isEmpty(autoUpdateCompAbJson)) {
            compAbMap = (GsonUtil2.fromJsonType(autoUpdateCompAbJson,
                    new TypeToken<Map<String, String>>() {
                    }.getType()));
        }
        Iterator<RemoteComponentInfo> iterator = NullSafeOps.safeListIterator(remoteCompList);
        while (iterator.hasNext()) {
            RemoteComponentInfo info = iterator.next();
            if (info == null) {
                continue;
            }
            // Only in safe mode are entries whose type matches this dex type dropped, whatever
            // their version.
            if(AppBuildConfig.isSafeMode && NullSafeOps.safeStringEquals("dex.pinduoduo", info.type)){
                Logger.i("Vita.VitaUpdaterImpl", "gp mode, delete dex comp, compId is %s", info.componentId);
                iterator.remove();
                continue;
            }
            if(AbSwitchUtil.isForbidModeEnabled()
                    && VitaContext.getModuleProvider().getInstaller().isForbidden(info.componentId)){
                Logger.i("Vita.VitaUpdaterImpl", "hit forbid mode, will not update comp: %s", info.componentId);
                iterator.remove();
                continue;
            }
            // Without a mapping, the remaining entries are kept once the first two rules have
            // passed.
            if (compAbMap == null) {
                continue;
            }
            String compAb = NullSafeOps.safeMapGet(compAbMap, info.componentId);
            if (!TextUtils.isEmpty(compAb)) {
                // For example, with mapping {"a":"k"} and key k enabled, component a is dropped.
                // With k disabled, or with no mapping for a, it stays.
                Boolean isCompAbEnable = abConfig.isFlowControl(compAb, false);
                if (isCompAbEnable) {
                    Logger.i("Vita.VitaUpdaterImpl", "deleteCustomComp: the comp will been removed from compList, compId is %s", info.componentId);
                    iterator.remove();
                }
            }
        }
    }


    /**
     * Returns true whenever foregroundChecker is non-empty. Otherwise, for type 8 with a policy it
     * returns the negation of isReady, and in every other case false. checkPreconditions treats
     * false as the background case: type 2 with an empty checker gives false and refresh stops.
     */
    private boolean isBackgroundBlocked(int type) {
        if (foregroundChecker.isNotEmpty()) {
            return true;
        }

        boolean updatePolicyCheck = false;
        if(type == 8){
            updatePolicyCheck = true;
        }
        if(updatePolicyCheck && backgroundPolicy != null){
            return !backgroundPolicy.isReady();
        }
        return false;
    }


    /**
     * Does nothing unless forbid mode is on. Forbidden ids are removed from the caller's map and
     * reported as HIT_FORBID_MODE failures.
     */
    private void filterForbidModeComps(Map<String, FetchCompInfo> fetchCompInfoMap){
        if(!AbSwitchUtil.isForbidModeEnabled()){
            return;
        }
        Logger.i("Vita.VitaUpdaterImpl", "filter forbid mode components");
        // Iterating a copy lets entries be removed from the original map inside the loop without a
        // concurrent modification error.
        Map<String, FetchCompInfo> compInfoMap = new HashMap<>(fetchCompInfoMap);
        ArrayList<String> filter = new ArrayList<>();
        for (String compId : compInfoMap.keySet()){
            if(!VitaContext.getModuleProvider().getInstaller().isForbidden(compId)){
                continue;
            }
            // Ids whose value in the map is null are left in place and not reported.
            FetchCompInfo fetchCompInfo = NullSafeOps.safeMapGet(fetchCompInfoMap, compId);
            if(fetchCompInfo == null){
                continue;
            }
            fetchCompInfoMap.remove(compId);
            Logger.i("Vita.VitaUpdaterImpl", "filter forbid mode compId: %s", compId);
            filter.add(compId);
        }
        int len = NullSafeOps.safeArrayListSize(filter);
        // notifyUpdateFinish is called whenever forbid mode is on, even with an empty id array.
        FetchReporter.FetchResult fetchResult = new FetchReporter.FetchResult(FetchReporter.FetchResultType.HIT_FORBID_MODE, "HitForbidMode");
         ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateFinish(false, fetchResult, filter.toArray(new String[len]));
    }


    /**
     * Strips every entry whose FetchCompInfo disallows background download and reports those ids
     * with the caller's fetchResult. The notification is sent even when no entry was removed.
     */
    private void filterBackgroundDownload(FetchReporter.FetchResult fetchResult, Map<String, FetchCompInfo> fetchCompInfoMap) {
        // transform map to new hash map, for that should clear data out of loop
        Map<String, FetchCompInfo> diff = new HashMap<>(fetchCompInfoMap);
        ArrayList<String> filter = new ArrayList<>();
        for (String compId : diff.keySet()) {
            FetchCompInfo fetchCompInfo = (FetchCompInfo) NullSafeOps.safeMapGet(fetchCompInfoMap, compId);
            if (fetchCompInfo == null) {
                continue;
            }
            if (!fetchCompInfo.isAllowBackgroundDownload()) {
                fetchCompInfoMap.remove(compId);
                Logger.i("Vita.VitaUpdaterImpl", "filterNotAllowBackgroundDownload compId: %s", compId);
                filter.add(compId);
            }
        }
        int len = NullSafeOps.safeArrayListSize(filter);
        ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateFinish(false, fetchResult, filter.toArray(new String[len]));
    }



    /**
     * Query-path counterpart of checkUpdateWithFetch. Passing a null fetch map makes every queued
     * component use downloadImmediately false and priority 2.
     */
    private List<CompDownloadInfo> checkLatestComponents(QueryReq queryReq, QueryResp queryResp) {
        List<RemoteComponentInfo> latestList;
        if (!EmptyCheckUtils.isEmpty(queryResp.getLatestComponents())) {
            latestList = queryResp.getLatestComponents();
            return  checkRemoteCompInfo(queryReq.getComponents(), latestList, null);
        } else {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateStart(null);
            return null;
        }
    }


    /**
     * Builds the download list from remote entries whose version is higher than the local
     * version, with "0.0.0" used when no local version is known. Mismatches are
     * reported with error code 35 instead of being queued. notifyUpdateStart is called exactly
     * once on every path, with null when nothing is queued.
     */
    private List<CompDownloadInfo> checkRemoteCompInfo(List<UpdateComp> originCompList, List<RemoteComponentInfo> componentInfoList, Map<String, FetchCompInfo> fetchCompInfoMap) {
        Logger.i("Vita.VitaUpdaterImpl", "checkRemoteCompInfo originComps: %s, remoteComps: %s, fetchCompInfoMap: %s", originCompList, componentInfoList, fetchCompInfoMap);
        if (componentInfoList == null) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateStart(null);
            return null;
        }
        List<CompDownloadInfo> pendingDownloadList = new ArrayList<>(NullSafeOps.safeListSize(componentInfoList));
        Set<String> updateComponentIdSet = new HashSet<>();
        Map<String, String> virtualVersionMap = localVersionStore.getVirtualVersionMap();

        for (RemoteComponentInfo remoteCompInfo : componentInfoList) {
            // Ids already known to the VitaManager's getAllCompIds are skipped silently: no
            // code-35 report and no entry in the id set.
            if (VitaContext.getVitaManager().getAllCompIds().contains(remoteCompInfo.componentId)) {
                Logger.i("Vita.VitaUpdaterImpl", "[Blacklist component fetchCompInfo]: %s won't be updated",
                        remoteCompInfo.componentId);
                continue;
            }
            boolean hasSoDiff = false;
            // A component with a local virtual version is skipped only when the remote one is
            // non-empty and differs. Equal versions, or a remote value that is empty, fall through
            // to the normal version check.
            if(virtualVersionMap.containsKey(remoteCompInfo.componentId)){
                hasSoDiff = true;
                // if has virtualVersion, component info does not equal to virtualVersion, update will be skip
                String localVersion = NullSafeOps.safeMapGet(virtualVersionMap, remoteCompInfo.componentId);
                String remoteVersion = SoDiffUtil.parseVirtualVersion(remoteCompInfo.privateProperties);
                if(!TextUtils.isEmpty(remoteVersion) && !TextUtils.equals(localVersion, remoteVersion)){
                    Logger.i("Vita.SoDiff", "remote vVersion is not equals local skip update, " + remoteCompInfo.componentId + " rVVersion:" + remoteVersion);
                    continue;
                }
            }
            // Local version comes from the request's own component list, so a component absent
            // from that list is compared as "0.0.0" and any real remote version counts as newer.
            String localVersion = FakeCompHelper.getVersionOf(originCompList, remoteCompInfo.componentId);
            if (TextUtils.isEmpty(localVersion)) {
                localVersion = "0.0.0";
            }
            // For example, local "1.2.0" and remote "1.3.0" queue a download. Equal or higher
            // local versions take the code-35 report branch instead.
            if (VitaUtils.isVersionLower(localVersion, remoteCompInfo.version)) {
                Logger.i("Vita.VitaUpdaterImpl", "[Find new component fetchCompInfo]: %s", remoteCompInfo.toString());
                updateComponentIdSet.add(remoteCompInfo.componentId);
                CompDownloadInfo downloadInfo = new CompDownloadInfo(remoteCompInfo, localVersion);
                // The defaults apply both when there is no fetch map and when the map lacks this
                // id.
                if (fetchCompInfoMap == null) {
                    Logger.i("Vita.VitaUpdaterImpl", "[Find new component]fetchCompInfoMap is null ");
                    downloadInfo.downloadImmediately = false;
                    downloadInfo.downloadPriority = 2;
                } else {
                    FetchCompInfo fetchCompInfo = (FetchCompInfo) NullSafeOps.safeMapGet(fetchCompInfoMap, remoteCompInfo.componentId);
                    if (fetchCompInfo != null) {
                        downloadInfo.downloadImmediately = fetchCompInfo.isDownloadImmediately();
                        downloadInfo.downloadPriority = fetchCompInfo.getDownloadPriority();
                    } else {
                        downloadInfo.downloadImmediately = false;
                        downloadInfo.downloadPriority = 2;
                    }
                }
                // SoDiff details are only logged here and do not change the queued download.
                if (hasSoDiff) {
                    UpdateComp originComp = FakeCompHelper.findComp(originCompList, remoteCompInfo.componentId);
                    boolean originFlatSo = originComp != null && originComp.flatSoDiff;
                    Logger.i("Vita.SoDiff", "component: %s,origin flatSo: %s, remote flatSo: %s, supportDiff: %s",
                            remoteCompInfo.componentId, originFlatSo, remoteCompInfo.flatSo, remoteCompInfo.diffFlag);
                }

                pendingDownloadList.add(downloadInfo);
            } else {
                //report unexpected_version
                VitaContext.getModuleProvider().getReporter().reportTagMessage(remoteCompInfo.componentId, 35,
                        SafeCalls.formatSafely("local component version: %s, remote component version: %s", localVersion, remoteCompInfo.version));
            }
        }
        List<CompDownloadInfo> result = pendingDownloadList;
        // Non-empty results are announced with the ids and reported before returning. An empty
        // list is turned into null so both callers see one empty value.
        if (NullSafeOps.safeListSize(result) > 0) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateStart(updateComponentIdSet);
            ComponentReporter.reportPerceiveVersion(result);
            DownloadDiffHelper.reportDownloadInfos(result);
            return result;
        } else {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateStart(null);
            return null;
        }
    }



    /**
     * Converts every locally stored component entry into an UpdateComp, in the order
     * listComponents returns them. The list is sent as the query's indices.
     */
    private List<UpdateComp> buildUpdateCompList() {
        List<UpdateComp> list = new ArrayList<>();

        Iterator<ComponentEntry> iterator = NullSafeOps.safeListIterator(localCompStore.listComponents());
        while (iterator.hasNext()) {
            ComponentEntry info = iterator.next();
            UpdateComp updateComp = UpdateComp.fromFsInfo(info);
            list.add(updateComp);
        }
        return list;
    }

    /**
     * A non-zero code or a null response returns without notifying anything, so no update start or
     * finish is signalled for a failed query.
     */
    private void onQueryResult(QueryReq req, int code, QueryResp queryResp) {
        Logger.i("Vita.VitaUpdaterImpl", "query callback, code: %s, queryResp: %s", code, queryResp);
        if (code != 0 || queryResp == null){
            Logger.w("Vita.VitaUpdaterImpl", "query result fail, or query resp is null");
            return;
        }
        Logger.i("Vita.VitaUpdaterImpl", "HelpMsg: %s", queryResp.getHelpMsg());
        // Filtering runs first so that its removals from the latest-components list happen before
        // checkLatestComponents reads it. The returned download list is discarded here.
        filterCustomComps(queryResp.getLatestComponents());
        this.checkLatestComponents(req, queryResp);

        // Also true when filtering removed every entry, in which case auto clean is scheduled even
        // though the server did send components.
        if (EmptyCheckUtils.isEmpty(queryResp.getLatestComponents())) {
            Logger.i("Vita.VitaUpdaterImpl", "CheckUpdate: receive component: null");
            componentManager.scheduleAutoClean();
        }

        // Server-requested removals run only when the server-clean switch is on. Each removal is
        // queued on the file-system executor, tagged with its component id, rather than run on
        // this thread.
        if (!EmptyCheckUtils.isEmpty(queryResp.getAbandonList()) && ABUtils.isVitaCleanByServer()) {
            Iterator<String> iterator = NullSafeOps.safeListIterator(queryResp.getAbandonList());
            while (iterator.hasNext()) {
                String component = iterator.next();
                Logger.i("Vita.VitaUpdaterImpl", "clean component by server; key=%s", component);
                FsOperationExecutor.getInstance().addTaskWithTag(() -> deleteCompByServer(component), component);
            }
        }

        // Offline index updates share the auto-clean switch. Null index entries are ignored.
        if (!EmptyCheckUtils.isEmpty(queryResp.getIndices()) && ABUtils.isCompAutoClean()) {
            Iterator<OfflineIndexComponentInfo> iterator = NullSafeOps.safeListIterator(queryResp.getIndices());
            while (iterator.hasNext()) {
                OfflineIndexComponentInfo offlineIndex = iterator.next();
                if (offlineIndex == null) {
                    continue;
                }
                Logger.i("Vita.VitaUpdaterImpl", "update offline index, key=%s version=%s", offlineIndex.getUniqueName(), offlineIndex.getVersion());
                AutoDownloadCompHelper.getInstance().scheduleIndexUpdate(offlineIndex);
            }
        }
    }


    private static void deleteCompByServer(String componentId) {
        VitaManager.getInstance().removeComponent(componentId);
    }

    /**
     * Listener callback: a false argument does nothing, and true schedules runUpdateCheck on the
     * BS pool instead of running it on the listener's thread.
     */
    private static void checkUpdateAtDelay(boolean delay){
        if (delay) {
            // The Throwable is passed only so the log records the stack trace of the caller that
            // triggered the check.
            Logger.i("Vita.VitaUpdaterImpl", "checkUpdateAtDelay when go to foreground", new Throwable());
            ThreadPool.getInstance().computeTask(
                    ThreadBiz.BS,
                    "VitaUpdater#checkUpdateAtDelay",
                    VitaUpdaterImpl::runUpdateCheck);
        }
    }

    /**
     * Calls the manager's cleanUp and issues no query itself.
     */
    private static void runUpdateCheck(){
        VitaManager.getInstance().cleanUp();
    }

    /**
     * Skipped entirely when predict auto-upgrade is on. Otherwise one query round is run, and its
     * result arrives asynchronously in onQueryResult.
     */
    @Override
    public void refresh() {
        if(AbSwitchUtil.isPredictAutoUpgradeEnabled()){
            Logger.i("Vita.VitaUpdaterImpl", "auto upgrade canceled! use almighty predict upgrade.");
            return;
        }

        // On the main thread, refresh reposts itself to the shared BS handler and returns. The
        // reposted call runs off the main thread and continues past this check.
        if (VitaUtils.isMainThread()) {
            Logger.i("Vita.VitaUpdaterImpl", "do query in subThread");
            HandlerBuilder.shareHandler(ThreadBiz.BS).post("VitaUpdaterImpl#execute", this::refresh);
            return;
        }

        // A null map skips forbid filtering and makes the background case abort outright. Type 2
        // never consults backgroundPolicy.
        Pair<Boolean, FetchReporter.FetchResult> ret = checkPreconditions(null, 2);

        // A true first element means stop. The FetchResult is not used on this path.
        if(UnboxGuard.unboxBoolean(ret.first)){
            Logger.w("Vita.VitaUpdaterImpl", "execute allow background download & not ready to update");
            return;
        }

        QueryReq queryReq = new QueryReq();
        List<UpdateComp> updateComponentList = componentManager.getUpdateComps();
        // The update list is trimmed against virtual versions before it is placed in the request.
        SoDiffUtil.filterUpdateComps(updateComponentList, localVersionStore);
        queryReq.setComponents(updateComponentList);
        queryReq.setVirtualVersions(localVersionStore.getVirtualVersionMap());
        queryReq.setIndices(buildUpdateCompList());
        VitaUpdaterImpl queryManager = this;

        // The same queryReq instance is handed to the callback, so the version comparison reads
        // the components that were actually sent.
        VitaContext.getClient().query(queryReq, (code, queryResp) -> queryManager.onQueryResult(queryReq, code, queryResp));

    }

    /**
     * Returns whether to abort, and why. A non-null map is first stripped of forbidden ids. If
     * isBackgroundBlocked returns false, a null map aborts with APP_BACKGROUND and a non-null map
     * only loses its background-disallowed entries. No network aborts with NO_NETWORK. Otherwise
     * the result is false with OTHER_EXCEPTION and an empty message.
     */
    protected Pair<Boolean, FetchReporter.FetchResult> checkPreconditions(Map<String, FetchCompInfo> infoMap, int updateType){
        if(infoMap != null) {
            filterForbidModeComps(infoMap);
        }
        boolean checkBackground = !isBackgroundBlocked(updateType);
        if (checkBackground) {
            FetchReporter.FetchResult fetchResult = new FetchReporter.FetchResult(FetchReporter.FetchResultType.APP_BACKGROUND, "AppBackground");
            if (infoMap == null) {
                Logger.i("Vita.VitaUpdaterImpl", "App isn't on foreground currently, Won't check update!");
                return Pair.create(true, new FetchReporter.FetchResult(FetchReporter.FetchResultType.APP_BACKGROUND, "AppBackground"));
            } else {
                filterBackgroundDownload(fetchResult, infoMap);
            }
        }

        // The network check comes after filtering, so with a map the forbid and background
        // notifications are already sent before a NO_NETWORK abort.
        if (!NetworkUtils.isNetworkConnected(PddActivityThread.currentApplication().getApplicationContext())) {
            Logger.i("Vita.VitaUpdaterImpl", "Won't checkUpdate due to not network connection");
            return Pair.create(true, new FetchReporter.FetchResult(FetchReporter.FetchResultType.NO_NETWORK, "NoNetwork"));
        }

        return Pair.create(false, new FetchReporter.FetchResult(FetchReporter.FetchResultType.OTHER_EXCEPTION, ""));
    }

    /**
     * Passes the caller's map into checkRemoteCompInfo so each queued component takes its own
     * downloadImmediately and priority. An empty response still calls notifyUpdateStart with null.
     */
    protected List<CompDownloadInfo> checkUpdateWithFetch(FetchReq req, FetchResp resp, Map<String, FetchCompInfo> updateCompIPair){
        if (!EmptyCheckUtils.isEmpty(resp.getLatestComponents())){
            List<RemoteComponentInfo> latestList = resp.getLatestComponents();
            return checkRemoteCompInfo(req.getComponents(), latestList, updateCompIPair);
        } else {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyUpdateStart(null);
            return null;
        }
    }

}
