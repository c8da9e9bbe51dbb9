/*
 * Takes requests to fetch the latest versions of remote components, sends them to the server, and
 * routes each result back to the listener that asked. fetch hands a request to a background task.
 * That task diverts file-separate-patch ids to their patch handler and drops manual ids whose
 * local version already equals the configured online version. It queues the rest in
 * pendingCompBizTypes and registers listeners in fetchListeners. A send happens at once, or
 * through a delayed handler message when it comes within requestDelayTime of the previous send.
 * notifyCompFetched dispatches every waiting listener and clears the id's entry. Timing fields on
 * each FetchRequestInfo are stamped stage by stage and reported under "manual_update" when
 * ABUtils.isCompManualUpdate is on.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchEndInfo;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchOutcome;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchResult;
import com.valdanor.pinduoduo.arch.vita.FetchReporter.FetchResultType;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.clean.HitHandler;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;
import com.valdanor.pinduoduo.arch.vita.InterceptManager;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.monitor.FetchOverTimeMonitor;
import com.valdanor.pinduoduo.arch.vita.report2.PatchReport.StatusCodes;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CollectionJoinUtil;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.SoDiffUtil;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 远程组件请求逻辑
 */
public class VitaFetcherImpl extends VitaUpdaterImpl implements VitaManager.ProcessCallback, com.valdanor.pinduoduo.arch.vita.clean.DownloadListener2 {
    /**
     * Sequence number taken once per sent request, starting at 1; it is reported as "index" in
     * both the start_check_update and check_update_result events, which links the two events of
     * one request.
     */
    private static final AtomicInteger requestSeq = new AtomicInteger(1);


    /**
     * Looked up in applyLocalCompResult to find the installed directory of a file-separate-patch
     * component.
     */
    private final com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager localComponentStore;
    /**
     * Receives the ids that survived patch interception before they are queued for fetching.
     */
    private final com.valdanor.pinduoduo.arch.vita.clean.HitHandler compPreparer;
    /**
     * A non-empty intercept path for a file-separate-patch id makes interceptPatchComps divert
     * that id away from the server fetch.
     */
    private final InterceptManager compPathResolver;
    /**
     * Decides which ids are file-separate-patch components and supplies their patch handlers.
     */
    private final IFileSeparatePatchManager patchManager;
    // 延迟拉取组件
    private final PddHandler handler;
    /**
     * Runs listener callbacks so that they do not execute while notifyCompFetched holds this
     * object's lock.
     */
    private final SmartExecutor executor;
    /**
     * Minimum gap in ms between sends for requests below priority 8. It starts at 1000, may be
     * replaced from AB config in the constructor, and is replaced again by each successful server
     * reply's delay time.
     */
    private int requestDelayTime = 1000;
    /**
     * -1 means nothing has been sent yet, so the first request is never delayed; set after every
     * send in fetchRemoteComps.
     */
    private long lastFetchTime = -1L;
    // 待拉取的组件信息集合
    private final Map<Collection<String>, FetchCompInfo> pendingCompBizTypes = new ConcurrentHashMap<>();

    // 监听组件更新结果
    private final Map<String, List<FetchRequestInfo>> fetchListeners = new ConcurrentHashMap<>();

    /**
     * Wires the collaborators, builds the shared handler used for delayed sends, reads the delay
     * from config and registers this object as the manager's process callback. Because of that
     * registration, onProcess receives processing results.
     */
    public VitaFetcherImpl(
            ComponentManager2 componentManager,
            com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager localVersionStore,
            ExecutionGuard exceptionProtector,
            com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentProvider componentPackageManager,
            com.valdanor.pinduoduo.arch.vita.clean.ReadyGate readyGate,
            ConfigProvider abConfig,
            com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager localComponentStore,
            HitHandler compPreparer,
            InterceptManager compPathResolver,
            IFileSeparatePatchManager patchManager) {
        super(componentManager, localVersionStore, exceptionProtector, componentPackageManager, readyGate, abConfig);
        this.localComponentStore = localComponentStore;
        this.compPreparer = compPreparer;
        this.compPathResolver = compPathResolver;
        this.patchManager = patchManager;
        // The handler callback handles only message -1000, the delayed batched send posted by
        // fetchManualComponents.
        handler = HandlerBuilder.generateShare(ThreadBiz.BS)
                .callback(msg -> handleFetchMessage(msg))
                .build();

        // The config value is a string. An empty value or one that fails Integer.parseInt leaves
        // requestDelayTime at 1000, and the parse error is only logged.
        String delayTimeStr = abConfig.getString("vita.sub_component_request_delay_1090", String.valueOf(1000));
        try {
            if (!TextUtils.isEmpty(delayTimeStr)) {
                requestDelayTime = Integer.parseInt(delayTimeStr);
            }
        } catch (Exception e) {
            Logger.e("Vita.VitaFetcherImpl", SafeCalls.formatSafely("VitaFetcherImpl parse requestDelayTime error. delayTimeStr: %s", delayTimeStr), e);
        }

        // Registering here means results reported through the manager's process callback reach
        // onProcess and, from there, the waiting listeners.
        VitaContext.getVitaManager().setProcessCallback(this);
        executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.VitaFetcher);
    }

    /**
     * Returns at once; the whole pipeline in fetchLatestComps runs as a compute task on the BS
     * thread business.
     */
    @Override
    public void fetch(FetchRequestInfo fetchRequestInfo) {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "VitaFetcherImpl#fetch", () -> fetchLatestComps(fetchRequestInfo));
    }

    /**
     * Reports one config-check event for a component, with intercepted telling whether the local
     * and online versions matched. It then stamps configCheckTime and moves the request to stage
     * config_check_update. reportCheckUpdateStage sets startCheckTime only from that stage, so
     * when the manual-update switch is off nothing is stamped and the later timing chain stops
     * early.
     */
    private void reportConfigCheckUpdate(String compId, FetchRequestInfo fetchRequestInfo, String bizType, JSONObject onlineCompJson, boolean intercepted) {
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        String localVersion = componentManager.getComponentVersion(compId);
        // A component absent from the config JSON gives null here, reported as an empty
        // newVersion.
        String onlineVersion = onlineCompJson.optString(compId, null);
        ReportUtil.reportData(
                "manual_update",
                ConcurrentMapBuilder.of("eventType", "config_check_update")
                        .put("compId", CompIdUtils.getCompId(compId))
                        .put("isHighPriority", fetchRequestInfo.highPriority ? "1" : "0")
                        .put("taskPriority", String.valueOf(StatusCodes.mapCode(fetchRequestInfo.priority)))
                        .put("processName", ProcessUtils.getCurrentProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("isBackgroud", String.valueOf(foregroundChecker.isEmpty()))
                        .put("isFirst", String.valueOf(fetchRequestInfo.isFirstUpdate(compId)))
                        .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)))
                        .getMap(),
                ConcurrentMapBuilder.of("oldVersion", localVersion == null ? "" : localVersion)
                        .put("newVersion", onlineVersion == null ? "" : onlineVersion)
                        .put("isVersionSame", String.valueOf(intercepted))
                        .put("bizType", bizType == null ? "default" : bizType)
                        .getMap(),
                null,
                ConcurrentMapBuilder.of("costTime", curTime - fetchRequestInfo.requestTime)
                        .getMap()
        );
        fetchRequestInfo.configCheckTime = curTime;
        fetchRequestInfo.stage = "config_check_update";
    }

    // 发起更新请求，过滤重复的compId
    private synchronized void fetchManualComponents(List<String> compIds, String bizType, FetchRequestInfo fetchRequestInfo) {
        if (TextUtils.isEmpty(bizType)) {
            bizType = "default";
        }
        // Copied so that removeAll below never changes the caller's list.
        List<String> comps = new ArrayList<>(compIds);
        for (String compId : comps) {
            VitaContext.getVitaManager().unblockComponent(compId);
        }
        // QPS filter. The config JSON maps component ids to online versions. With config
        // {"a":"1.2.0"} and local a at "1.2.0", a is intercepted and gets NO_UPDATE_QPS. If local
        // a is "0.0.0" or null, or a is not in the JSON, a goes on to be fetched.
        if (ABUtils.isVitaManualQps()) {
            try {
                final String MANUAL_COMPONENT_LATEST_VERSION = "component.manual_component_latest_version";
                final String DEFAULT_LATEST_VERSION = "{}";
                // The default "{}" configures no component, so with it nothing is intercepted.
                String manuLatestVersion = abConfig.getString(MANUAL_COMPONENT_LATEST_VERSION, DEFAULT_LATEST_VERSION);
                JSONObject onlineCompJson = new JSONObject(manuLatestVersion);

                List<String> interceptedCompIds = new ArrayList<>();
                for (String compId : comps) {
                    if (TextUtils.isEmpty(compId)) {
                        continue;
                    }
                    String onlineVersion = onlineCompJson.optString(compId, null);
                    if (onlineVersion == null) {
                        Logger.d("Vita.VitaFetcherImpl", "component version is not config online: key=%s", compId);
                        continue;
                    }
                    String localVersion = componentManager.getComponentVersion(compId);
                    // A local version of "0.0.0" counts as not installed, the same as null, so
                    // such ids are never intercepted.
                    if (localVersion == null || TextUtils.equals(localVersion, "0.0.0")) {
                        Logger.d("Vita.VitaFetcherImpl", "component is not exists in local: key=%s", compId);
                        continue;
                    }
                    if (TextUtils.equals(localVersion, onlineVersion)) {
                        Logger.i("Vita.VitaFetcherImpl", "component version equals config online, intercept!! key=%s", compId);
                        interceptedCompIds.add(compId);
                        reportConfigCheckUpdate(compId, fetchRequestInfo, bizType, onlineCompJson, true);
                    }
                }
                // removeAll drops every occurrence of an intercepted id, including duplicates in
                // the request.
                comps.removeAll(interceptedCompIds);
                for (String compId : interceptedCompIds) {
                    // Intercepted ids are answered directly through notifyNoUpdate without ever
                    // entering fetchListeners, and only when the request has a listener.
                    if (fetchRequestInfo.listener != null) {
                        notifyNoUpdate(compId, new FetchResult(FetchResultType.NO_UPDATE_QPS, "no need to update"), fetchRequestInfo);
                    }
                }
                // Every id still left, including ids skipped above for missing config or local
                // version, gets a non-intercepted config-check event.
                for (String compId : comps) {
                    reportConfigCheckUpdate(compId, fetchRequestInfo, bizType, onlineCompJson, false);
                }
            } catch (Exception e) {
                Logger.i("Vita.VitaFetcherImpl", "process manual version error", e);
            }
        }
        // When every id was intercepted, nothing is queued here. The send decision below still
        // runs and may flush batches queued by other callers; with nothing pending at all, the
        // send fails and failComps gets an empty set, so nothing is notified.
        if (NullSafeOps.safeListSize(comps) != 0) {
            List<String> filteredComps = new ArrayList<>();
            // With the experiment on, an id is left out of the queued batch when the first request
            // registered for it is less than 15000 ms old. For example, a request made 10 s
            // earlier keeps the id out of this batch. Its listener is still registered below from
            // comps, so it is answered when the earlier fetch finishes.
            boolean isFilterRepeat = TextUtils.equals("true", abConfig.getExpValue("vita_fetch_filter_repeat_comp", "false"));
            if (isFilterRepeat) {
                for (String compId : comps) {
                    List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, compId);
                    if (fetchRequestInfoList != null && !fetchRequestInfoList.isEmpty()) {
                        FetchRequestInfo latestInfo = (FetchRequestInfo) NullSafeOps.safeListGet(fetchRequestInfoList, 0);
                        if (latestInfo != null) {
                            if ((System.currentTimeMillis() - latestInfo.requestTime) < 1000 * 15) {
                                continue;
                            }
                        }
                    }
                    filteredComps.add(compId);
                }
            }

            // The key is the id list itself, so a later batch whose list equals an earlier one by
            // content replaces that batch's FetchCompInfo. With the filter off, filteredComps
            // stays empty and comps is queued. Locking the map keeps this put from landing between
            // the copy and the clear in takePendingCompBizTypes.
            synchronized (pendingCompBizTypes) {
                // Argument order maps highPriority to download-immediately, requestTime to start
                // time, forced to allow-background-download and priority to download priority, as
                // groupCompBizTypes reads them back.
                NullSafeOps.safeMapPut(pendingCompBizTypes, isFilterRepeat ? filteredComps : comps, new FetchCompInfo(bizType, fetchRequestInfo.highPriority, fetchRequestInfo.requestTime, fetchRequestInfo.forced, fetchRequestInfo.priority));
            }
            if (fetchRequestInfo.listener != null) {
                for (String compId : comps) {
                    registerListener(compId, fetchRequestInfo);
                }
            }
        }

        long curTime = System.currentTimeMillis();
        // Priority 8 is treated as the highest and is never delayed.
        boolean notHighestPriority = fetchRequestInfo.priority != 8;
        // A send is delayed only when priority is not 8, request merging is disabled, a previous
        // send exists and less than requestDelayTime has passed. With 1000 ms and a previous send
        // 400 ms ago, the message fires 600 ms later.
        boolean delayInterval = notHighestPriority && !AbSwitchUtil.isMergeRequestEnabled() && lastFetchTime > 0 && (curTime - lastFetchTime) < requestDelayTime;
        if (delayInterval) {
            Logger.i("Vita.VitaFetcherImpl", "Will fetch components after %dms for components: \n%s", requestDelayTime - (curTime - lastFetchTime), comps);
            // Only one delayed message is kept. lastFetchTime does not move until a send happens,
            // so every re-post targets the same deadline instead of pushing it back.
            handler.removeMessages(-1000);
            handler.sendEmptyMessageDelayed("VitaFetch#fetchTargetComponent", -1000, requestDelayTime - (curTime - lastFetchTime));

        } else {
            // Drains every pending batch, including those queued by other callers, and sends them
            // under this request's priority.
            final Map<Collection<String>, FetchCompInfo> neededFetchCompMap = takePendingCompBizTypes();
            final Pair<Boolean, FetchResult> status = fetchRemoteComps(neededFetchCompMap, fetchRequestInfo.priority);
            // When nothing was sent, every drained id is failed with the returned reason, which
            // answers their listeners.
            if (!status.first) {
                failComps(status.second, collectCompIds(neededFetchCompMap));
            }
        }
    }

    // 拦截patch组件
    private void interceptPatchComps(List<String> compIdList, List<String> newCompIdList) {
        if (compIdList == null || NullSafeOps.safeListSize(compIdList) <= 0 || newCompIdList == null) {
            Logger.i("Vita.VitaFetcherImpl", "compIdList is empty");
            return;
        }
        newCompIdList.addAll(compIdList);
        for (String compId : compIdList) {
            if (compId == null) {
                continue;
            }
            if (patchManager.isFileSeparatePatchCompId(compId) && !TextUtils.isEmpty(compPathResolver.getInterceptPath(compId))) {
                IFileSeparatePatch componentRegistry = patchManager.getFileSeparatePatch(compId);
                // With no patch handler the id stays in newCompIdList and is fetched normally.
                if (componentRegistry == null) {
                    Logger.e("Vita.VitaFetcherImpl", "fileSeparatePatch is null, compId is %s", compId);
                    continue;
                }
                String localCompDir = compPathResolver.getInterceptPath(compId);
                componentRegistry.onCompUpdated(new IFileSeparatePatch.CompUpdatedInfo(
                        compId,
                        "0.0.0",
                        localCompDir,
                        (isSuccess, errorMsg) -> onPatchResult(compId, isSuccess, errorMsg),
                        FetchOutcome.SUCCESS,
                        null));
                // List.remove removes only the first occurrence of the id.
                newCompIdList.remove(compId);
                Logger.i("Vita.VitaFetcherImpl", "intercept component, compId is:%s", compId);
            }
        }
    }

    /**
     * Sends one event per id that survived interception, each carrying the total count as "sum"
     * and the time since app start. It stamps bizCheckTime, which is the base for the
     * configCheckTime duration in reportBizCallbackResult.
     */
    private void reportBizCheckUpdate(List<String> intervenedComps, String bizType, FetchRequestInfo fetchRequestInfo) {
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        for (String compId : intervenedComps) {
            String version = componentManager.getComponentVersion(compId);
            ReportUtil.reportData(
                    "manual_update",
                    ConcurrentMapBuilder.of("eventType", "biz_check_sub_update")
                            .put("compId", CompIdUtils.getCompId(compId))
                            .put("isHighPriority", fetchRequestInfo.highPriority ? "1" : "0")
                            .put("taskPriority", String.valueOf(StatusCodes.mapCode(fetchRequestInfo.priority)))
                            .put("processName", ProcessUtils.getCurrentProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                            .put("isBackgroud", String.valueOf(foregroundChecker.isEmpty()))
                            .put("isFirst", String.valueOf(fetchRequestInfo.isFirstUpdate(compId)))
                            .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)))
                            .getMap(),
                    ConcurrentMapBuilder.of("oldVersion", version == null ? "" : version)
                            .put("bizType", bizType == null ? "default" : bizType)
                            .getMap(),
                    null,
                    ConcurrentMapBuilder.of("fromAppStartTime", curTime - VitaContext.getDelegate().getCreateTime())
                            .put("costTime", curTime - fetchRequestInfo.requestTime)
                            .put("sum", (long) NullSafeOps.safeListSize(intervenedComps))
                            .getMap()
            );
        }
        fetchRequestInfo.bizCheckTime = curTime;
        fetchRequestInfo.stage = "biz_check_sub_update";
    }

    /**
     * Unions the ids of all batches into one set, which removes duplicates across batches. Null or
     * empty batches are skipped, and a null or empty map gives an empty set.
     */
    private Set<String> collectCompIds(Map<Collection<String>, FetchCompInfo> compBizTypeMap) {
        Set<String> compIdSet = new HashSet<>();
        if (compBizTypeMap != null && !compBizTypeMap.isEmpty()) {
            Set<Collection<String>> comIdSetList = compBizTypeMap.keySet();
            if (comIdSetList != null && !comIdSetList.isEmpty()) {
                for (Collection<String> compIds : comIdSetList) {
                    if (compIds != null && !compIds.isEmpty()) {
                        compIdSet.addAll(compIds);
                    }
                }
            }
        }
        return compIdSet;
    }

    /**
     * Copies and clears under the map's lock, so a batch queued concurrently is either in this
     * copy or stays pending, and is never lost between the copy and the clear.
     */
    private Map<Collection<String>, FetchCompInfo> takePendingCompBizTypes() {
        synchronized (pendingCompBizTypes) {
            Map<Collection<String>, FetchCompInfo> pendingComps = new HashMap<>(pendingCompBizTypes);
            pendingCompBizTypes.clear();
            return pendingComps;
        }
    }

    // 注册回调
    private synchronized void registerListener(String compId, FetchRequestInfo fetchRequestInfo) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }
        Logger.i("Vita.VitaFetcherImpl", "register IFetcherListener for %s", compId);
        List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, compId);
        if (fetchRequestInfoList == null) {
            fetchRequestInfoList = Collections.synchronizedList(new ArrayList<FetchRequestInfo>());
            fetchRequestInfo.triggeredFetch = true;
        }
        fetchRequestInfoList.add(fetchRequestInfo);
        // The put is repeated for an existing list too, which replaces the entry with the same
        // list.
        NullSafeOps.safeMapPut(fetchListeners, compId, fetchRequestInfoList);
    }

    /**
     * Builds the biz-callback event for one listener: tags, the error message plus new version,
     * and stage durations.
     */
    private void reportBizCallbackResult(String compId, FetchOutcome fetchOutcome, FetchResult fetchResult, FetchRequestInfo fetchRequestInfo) {
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        String newVersion = componentManager.getComponentVersion(compId);
        HashMap<String, String> stringTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(stringTags, "eventType", "biz_callback_result");
        NullSafeOps.safeHashMapPut(stringTags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeHashMapPut(stringTags, "isHighPriority", fetchRequestInfo.highPriority ? "1" : "0");
        NullSafeOps.safeHashMapPut(stringTags, "taskPriority", String.valueOf(StatusCodes.mapCode(fetchRequestInfo.priority)));
        NullSafeOps.safeHashMapPut(stringTags, "result", String.valueOf(fetchOutcome));
        NullSafeOps.safeHashMapPut(stringTags, "downloaderJump", String.valueOf(true));
        NullSafeOps.safeHashMapPut(stringTags, "isFirst", String.valueOf(fetchRequestInfo.isFirstUpdate(compId)));
        NullSafeOps.safeHashMapPut(stringTags, "useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)));
        NullSafeOps.safeHashMapPut(stringTags, "isV3Update", String.valueOf(V3CompUtils.isLocalComp(compId)));
        NullSafeOps.safeHashMapPut(stringTags, "reWritedHost", fetchRequestInfo.reWritedHost);

        // Changes the caller's FetchResult. Each listener of this id gets its own copy, so this
        // change shows up only in this listener's callback.
        if (fetchOutcome == FetchOutcome.SUCCESS && !fetchRequestInfo.triggeredFetch) {
            fetchResult.resultType = FetchResultType.SUCCESS_ADV;
        }
        NullSafeOps.safeHashMapPut(stringTags, "resultType", String.valueOf(fetchResult.resultType));

        NullSafeOps.safeHashMapPut(stringTags, "processName", ProcessUtils.getCurrentProcessName(PddActivityThread.currentApplication().getApplicationContext()));
        NullSafeOps.safeHashMapPut(stringTags, "isBackgroud", String.valueOf(foregroundChecker.isEmpty()));

        HashMap<String, String> errorTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(errorTags, "errorMsg", fetchResult.message);
        NullSafeOps.safeHashMapPut(errorTags, "new_version", newVersion);

        HashMap<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(longMap, "costTime", curTime - fetchRequestInfo.requestTime);
        // Durations form a chain, and each one is added only when all earlier stamps are non-zero.
        // With bizCheckTime 100, configCheckTime 130 and startCheckTime 0, only costTime and
        // configCheckTime (30) are reported. The download tags appear only when the whole chain up
        // to downloadEndTime is present.
        if (fetchRequestInfo.bizCheckTime != 0 && fetchRequestInfo.configCheckTime != 0) {
            NullSafeOps.safeHashMapPut(longMap, "configCheckTime", fetchRequestInfo.configCheckTime - fetchRequestInfo.bizCheckTime);
            if (fetchRequestInfo.startCheckTime != 0) {
                NullSafeOps.safeHashMapPut(longMap, "startCheckTime", fetchRequestInfo.startCheckTime - fetchRequestInfo.configCheckTime);
                if (fetchRequestInfo.checkUpdateEndTime != 0) {
                    NullSafeOps.safeHashMapPut(longMap, "checkUpdateTime", fetchRequestInfo.checkUpdateEndTime - fetchRequestInfo.startCheckTime);
                    if (fetchRequestInfo.downloadEndTime != 0) {
                        NullSafeOps.safeHashMapPut(longMap, "downloadTime", fetchRequestInfo.downloadEndTime - fetchRequestInfo.checkUpdateEndTime);
                        NullSafeOps.safeHashMapPut(longMap, "downloadWaitTime", fetchRequestInfo.downloadWaitTime);
                        NullSafeOps.safeHashMapPut(longMap, "downloadNetTime", fetchRequestInfo.downloadNetTime);

                        NullSafeOps.safeHashMapPut(stringTags, "downloadIsJumpSuspend", String.valueOf(fetchRequestInfo.downloadIsJumpSuspend));
                        NullSafeOps.safeHashMapPut(stringTags, "downloadIsBgSuspend", String.valueOf(fetchRequestInfo.downloadIsBgSuspend));
                        NullSafeOps.safeHashMapPut(stringTags, "isDowngrade", String.valueOf(fetchRequestInfo.downgrade));
                        // Time from the end of the download to this callback, reported as patch
                        // time.
                        NullSafeOps.safeHashMapPut(longMap, "patchTime", curTime - fetchRequestInfo.downloadEndTime);
                    }
                }
            }
        }

        ReportUtil.reportData("manual_update", stringTags, errorTags, null, longMap);
    }

    /**
     * Reports the end-to-end time since the request and how long the listener's own callback took.
     */
    private void reportFinishBizCallback(String compId, long totalCost, long callBackCost, boolean isHighPriority, int taskPriority, boolean isFirst, String reWritedHost) {
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }
        String newVersion = componentManager.getComponentVersion(compId);
        ReportUtil.reportData(
                "manual_update",
                ConcurrentMapBuilder.of("eventType", "finish_biz_callback")
                        .put("compId", CompIdUtils.getCompId(compId))
                        .put("isHighPriority", isHighPriority ? "1" : "0")
                        .put("taskPriority", String.valueOf(StatusCodes.mapCode(taskPriority)))
                        .put("processName", ProcessUtils.getCurrentProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("isBackgroud", String.valueOf(foregroundChecker.isEmpty()))
                        .put("isFirst", String.valueOf(isFirst))
                        .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)))
                        .put("reWritedHost", reWritedHost)
                        .getMap(),
                ConcurrentMapBuilder.of("new_version", newVersion == null ? "" : newVersion)
                        .getMap(),
                null,
                ConcurrentMapBuilder.of("costTime", totalCost)
                        .put("callbackTime", callBackCost)
                        .getMap()
        );
    }

    /**
     * Applies only to file-separate-patch ids. If the installed component's md5checker file
     * validates its directory, the outcome is raised to SUCCESS for the manager notification. The
     * caller's fetchResult is changed to type SUCCESS with a null message. The outcome variable is
     * local, so callers keep their own outcome while seeing the changed result.
     */
    private void applyLocalCompResult(String compId, FetchOutcome fetchOutcome, FetchResult fetchResult) {
        if (!patchManager.isFileSeparatePatchCompId(compId)) {
            return;
        }


        LocalComponentInfo localComponentInfo = localComponentStore.getComponent(compId);
        if (localComponentInfo != null) {
            // The directory is the component directory joined with the stored dirName; the checker
            // file is named compId plus ".md5checker".
            File compDir = new File(VitaContext.getComponentDirectory(compId), localComponentInfo.dirName);
            Md5Checker md5Checker = Md5CheckerReader.readMd5Checker(new File(compDir, compId + ".md5checker").getAbsolutePath());
            if (md5Checker != null) {
                Pair<Boolean, String> checkRes = md5Checker.validateMd5(compDir);
                if (checkRes.first) { // 本地文件校验通过
                    fetchOutcome = FetchOutcome.SUCCESS;
                    fetchResult.resultType = FetchResultType.SUCCESS;
                    fetchResult.message = null;
                    Logger.i("Vita.VitaFetcherImpl", "comp exist in local, change no update to success, compId: %s", compId);
                }
            }
        }
        // The cast requires the registered manager to be VitaManagerImpl, otherwise it throws
        // ClassCastException.
        VitaManagerImpl vitaManager = (VitaManagerImpl) VitaContext.getVitaManager();
        vitaManager.onFileSeparatePatchCompUpdated(compId, fetchOutcome, fetchResult.message);
    }

    /**
     * Used for QPS-intercepted ids: it calls the listener directly on the current thread and never
     * touches fetchListeners.
     */
    private void notifyNoUpdate(String compId, FetchResult fetchResult, FetchRequestInfo fetchRequestInfo) {
        applyLocalCompResult(compId, FetchOutcome.NO_UPDATE, fetchResult);

        invokeListenerCallback(compId, FetchOutcome.NO_UPDATE, fetchResult, fetchRequestInfo);
    }

    /**
     * With no listener nothing is reported. waitTime and downloadTime are clamped at 0 because
     * unset stamps are 0. If checkUpdateEndTime was never set, 0 minus requestTime is negative and
     * becomes 0. Callback cost uses elapsedRealtime, while total cost uses wall-clock time against
     * requestTime.
     */
    private void invokeListenerCallback(String compId, FetchOutcome fetchOutcome, FetchResult fetchResult, FetchRequestInfo fetchRequestInfo) {
        if (fetchRequestInfo.listener != null) {
            reportBizCallbackResult(compId, fetchOutcome, fetchResult, fetchRequestInfo);
            long beforeCall = SystemClock.elapsedRealtime();
            long waitTime = Math.max(0, fetchRequestInfo.checkUpdateEndTime - fetchRequestInfo.requestTime);
            long downloadTime = Math.max(0, fetchRequestInfo.downloadEndTime - fetchRequestInfo.checkUpdateEndTime);
            fetchRequestInfo.listener.reportEndInfo(new FetchEndInfo(compId, fetchOutcome, fetchResult.message, fetchResult.resultType, waitTime, downloadTime));
            long callbackCost = SystemClock.elapsedRealtime() - beforeCall;
            Logger.i("Vita.VitaFetcherImpl", "%s callback cost time is %d", compId, callbackCost);
            long totalCost = System.currentTimeMillis() - fetchRequestInfo.requestTime;

            reportFinishBizCallback(compId, totalCost, callbackCost, fetchRequestInfo.highPriority, fetchRequestInfo.priority, fetchRequestInfo.isFirstUpdate(compId), fetchRequestInfo.reWritedHost);
        }
    }

    // 组件更新结束后会调用本方法
    private synchronized void notifyCompFetched(String compId, FetchOutcome fetchOutcome, FetchResult fetchResult) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }
        applyLocalCompResult(compId, fetchOutcome, fetchResult);

        List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, compId);
        if (fetchRequestInfoList != null && NullSafeOps.safeListSize(fetchRequestInfoList) > 0) {
            for (FetchRequestInfo fetchRequestInfo : fetchRequestInfoList) {
                if (fetchRequestInfo != null) {
                    FetchResult ownResult = new FetchResult(fetchResult.resultType, fetchResult.message);
                    executor.execute("VitaFetcherImpl#onCompFetched", () -> onCompCallback(compId, fetchOutcome, ownResult, fetchRequestInfo));
                }
            }
            fetchListeners.remove(compId);
            Logger.i("Vita.VitaFetcherImpl", "invoke and remove IFetcherListener for comp: %s; result: %s, listener size: %d", compId, fetchOutcome, NullSafeOps.safeListSize(fetchRequestInfoList));
        }
    }

    /**
     * Flattens batches keyed by id lists into one entry per id. An id's first batch, in the map's
     * iteration order, supplies bizType, download-immediately and start time. Later batches can
     * only raise priority to 8, turn background download on and add their bizType. For example,
     * batches [a,b] prio 2 bizX and [a] prio 8 bizY give a prio 8 with both bizTypes, and b prio
     * 2.
     */
    private Map<String, com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo> groupCompBizTypes(Map<Collection<String>, com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo> originCompBizTypeMap) {
        // 去重,包括bizType
        Map<String, com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo> compBizTypeMap = new HashMap<>();
        if (originCompBizTypeMap != null && !originCompBizTypeMap.isEmpty()) {
            Set<Collection<String>> comIdSetList = originCompBizTypeMap.keySet();
            if (comIdSetList != null && !comIdSetList.isEmpty()) {
                for (Collection<String> compIds : comIdSetList) {
                    if (compIds != null && !compIds.isEmpty()) {
                        com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo tempFetchCompInfo = NullSafeOps.safeMapGet(originCompBizTypeMap, compIds);
                        if (tempFetchCompInfo == null) {
                            // A batch with a null value is treated as bizType "default", not
                            // immediate, not background-allowed, priority 2.
                            tempFetchCompInfo = new com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo("default", false, System.currentTimeMillis(), false, 2);
                        }
                        for (String compId : compIds) {
                            if (TextUtils.isEmpty(compId)) {
                                Logger.w("Vita.VitaFetcherImpl", "getNewCompBizTypeMap compId: %s", compId);
                                continue;
                            }

                            com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo fetchCompInfo = NullSafeOps.safeMapGet(compBizTypeMap, compId);
                            if (fetchCompInfo == null) {
                                fetchCompInfo = new com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo(tempFetchCompInfo.getBizType(),
                                        tempFetchCompInfo.isDownloadImmediately(), tempFetchCompInfo.getStartTime(), tempFetchCompInfo.isAllowBackgroundDownload(), tempFetchCompInfo.getDownloadPriority());
                            } else {
                                if (fetchCompInfo.getDownloadPriority() != 8 && tempFetchCompInfo.getDownloadPriority() == 8) {
                                    fetchCompInfo.setDownloadPriority(8);
                                }
                                if (!fetchCompInfo.isAllowBackgroundDownload() && tempFetchCompInfo.isAllowBackgroundDownload()) {
                                    fetchCompInfo.setAllowBackgroundDownload(true);
                                }
                            }
                            // Adds the bizType of the entry being merged, so every entry's
                            // bizType is carried.
                            fetchCompInfo.addBizType(tempFetchCompInfo.getBizType());

                            NullSafeOps.safeMapPut(compBizTypeMap, compId, fetchCompInfo);
                        }
                    } else {
                        Logger.w("Vita.VitaFetcherImpl", "getNewCompBizTypeMap compIds: %s", compIds);
                    }
                }
                Logger.i("Vita.VitaFetcherImpl", "getNewCompBizTypeMap compBizTypeMap is: %s", compBizTypeMap);
            } else {
                Logger.w("Vita.VitaFetcherImpl", "getNewCompBizTypeMap comIdListSet: %s", comIdSetList);
            }
        } else {
            Logger.w("Vita.VitaFetcherImpl", "getNewCompBizTypeMap originCompBizTypeMap: %s", originCompBizTypeMap);
        }
        return compBizTypeMap;
    }

    /**
     * Sends a check-update stage event, then updates only those waiting requests whose requestTime
     * equals fetchRequestTime. That value is the start time of the first batch merged for the id.
     * start_check_update sets startCheckTime only from stage config_check_update. Any event after
     * stage start_check_update sets checkUpdateEndTime. The stage always becomes eventType.
     */
    private synchronized void reportCheckUpdateStage(String compId, String eventType, String bizType, String oldVersion, String newVersion, int index, boolean isHighPriority, int taskPriority, long fetchRequestTime) {
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        String oldVersionLocal = oldVersion != null ? oldVersion : "";
        String newVersionLocal = newVersion != null ? newVersion : "";
        ReportUtil.reportData(
                "manual_update",
                ConcurrentMapBuilder.of("eventType", eventType)
                        .put("compId", CompIdUtils.getCompId(compId))
                        .put("processName", ProcessUtils.getCurrentProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("isHighPriority", isHighPriority ? "1" : "0")
                        .put("taskPriority", String.valueOf(StatusCodes.mapCode(taskPriority)))
                        .put("downloaderJump", String.valueOf(true))
                        .put("isBackgroud", String.valueOf(foregroundChecker.isEmpty()))
                        .put("isFirst", String.valueOf(VitaUtils.isDefaultVersion(compId)))
                        .put("useNewDir", String.valueOf(NewDirCompUtils.isNewDirComp(compId)))
                        .getMap(),
                ConcurrentMapBuilder.of("oldVersion", oldVersionLocal)
                        .put("newVersion", newVersionLocal)
                        .put("isSameVersion", String.valueOf(TextUtils.equals(oldVersionLocal, newVersionLocal)))
                        .put("bizType", bizType != null ? bizType : "default")
                        .getMap(),
                null,
                ConcurrentMapBuilder.of("index", (long) index)
                        .put("costTime", curTime - fetchRequestTime)
                        .getMap()
        );
        // Requests from merged batches with a different start time keep their stage and stamps
        // unchanged.
        List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, compId);
        if (fetchRequestInfoList != null && NullSafeOps.safeListSize(fetchRequestInfoList) > 0) {
            for (FetchRequestInfo fetchRequestInfo : fetchRequestInfoList) {
                if (fetchRequestInfo.requestTime != fetchRequestTime) {
                    continue;
                }
                if (TextUtils.equals(eventType, "start_check_update") && TextUtils.equals(fetchRequestInfo.stage, "config_check_update")) {
                    fetchRequestInfo.startCheckTime = curTime;
                } else if (TextUtils.equals(fetchRequestInfo.stage, "start_check_update")) {
                    fetchRequestInfo.checkUpdateEndTime = curTime;
                }
                fetchRequestInfo.stage = eventType;
            }
        }
    }

    // 发起更新请求
    private Pair<Boolean, FetchResult> fetchRemoteComps(Map<Collection<String>, FetchCompInfo> compBizTypeMap, int taskPriority) {
        if (compBizTypeMap == null || NullSafeOps.safeMapSize(compBizTypeMap) <= 0) {
            Logger.i("Vita.VitaFetcherImpl", "VitaFetcherImpl FetchCompInfo stops!");
            return Pair.create(false, new FetchResult(FetchResultType.EXCEPTION_PROTECTION, "RequestComp size is 0"));
        }
        FetchReq fetchReq = new FetchReq();
        Map<String, com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo> newCompBizTypeMap = groupCompBizTypes(compBizTypeMap);

        // Here a true first value means the send must stop, and the second value is the reason.
        Pair<Boolean, FetchResult> status = checkPreconditions(newCompBizTypeMap, taskPriority);
        if (status.first) {
            Logger.i("Vita.VitaFetcherImpl", "VitaFetcherImpl FetchCompInfo stops!");
            return Pair.create(false, status.second);
        }
        // An empty map after the precondition check is answered as APP_BACKGROUND.
        if (newCompBizTypeMap.isEmpty()) {
            Logger.i("Vita.VitaFetcherImpl", "compBizTypeMap is empty");
            return Pair.create(false, new FetchResult(FetchResultType.APP_BACKGROUND, "AppBackground"));
        }

        int seq = requestSeq.getAndIncrement();
        for (String compId : newCompBizTypeMap.keySet()) {
            if (TextUtils.isEmpty(compId)) {
                continue;
            }
            com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo fetchCompInfo = NullSafeOps.safeMapGet(newCompBizTypeMap, compId);
            if (fetchCompInfo == null) {
                Logger.i("Vita.VitaFetcherImpl", "innerExecute fetchCompInfo is null");
                fetchCompInfo = new com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo("default", false, System.currentTimeMillis(), false, 2);
                NullSafeOps.safeMapPut(newCompBizTypeMap, compId, fetchCompInfo);
            }
            Logger.i("Vita.VitaFetcherImpl", "innerExecute compId: %s, fetchCompInfo: %s", compId, fetchCompInfo);

            UpdateComp updateComp = null;
            List<UpdateComp> compList = null;
            // The update entry comes either from the per-id lookup or from the full update list,
            // and FakeCompHelper.findComp picks this id out of it.
            if (AbSwitchUtil.isOptFetchComponentEnabled()) {
                compList = componentManager.getUpdateCompById(compId);
            } else {
                compList = componentManager.getUpdateComps();
            }
            updateComp = FakeCompHelper.findComp(compList, compId);

            if (updateComp != null) {
                // The SoDiff filter runs on a one-element list built from this entry.
                SoDiffUtil.filterUpdateComps(
                        Arrays.asList(updateComp), localVersionStore);
            }

            // The merged bizTypes replace the entry's own. An id with no update entry is sent as a
            // placeholder with null version fields.
            List<String> bizTypeList = new ArrayList<>(fetchCompInfo.getBizTypes());
            if (updateComp != null) {
                Logger.i("Vita.VitaFetcherImpl", "UpdateComp: %s  version: %s", updateComp.uniqueName, updateComp.version);
                updateComp.bizTypes = bizTypeList;
                fetchReq.getComponents().add(updateComp);
            } else {
                fetchReq.getComponents().add(new UpdateComp(compId, null, null, null, bizTypeList, false));
            }
        }
        // Virtual versions are looked up for every component name placed in the request.
        fetchReq.setVirtualVersions(localVersionStore.getVirtualVersions(fetchReq.getComponentNames()));

        final Map<String, String> compNames = new HashMap<>();
        for (UpdateComp updateComp : fetchReq.getComponents()) {
            if (updateComp == null) {
                continue;
            }
            com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo fetchCompInfo = NullSafeOps.safeMapGet(newCompBizTypeMap, updateComp.uniqueName);
            // The joined bizType string is kept per id so the later check_update_result event
            // reports the same value.
            NullSafeOps.safeMapPut(compNames, updateComp.uniqueName, CollectionJoinUtil.join(fetchCompInfo.getBizTypes(), "default"));
            reportCheckUpdateStage(updateComp.uniqueName, "start_check_update", NullSafeOps.safeMapGet(compNames, updateComp.uniqueName), updateComp.version, "", seq, fetchCompInfo.isDownloadImmediately(), fetchCompInfo.getDownloadPriority(), fetchCompInfo.getStartTime());
        }

        // Status 0 is success. A success with a null response is reported as an error and returns
        // without answering any listener.
        VitaContext.getClient().fetch(fetchReq, new ComponentApi.ResultCallback<FetchResp>() {
            @Override
            public void onCallback(int status, FetchResp fetchResp) {
                if (status == 0) {
                    if (fetchResp == null) {
                        Throwable e = new Throwable("success code but null fetchResp");
                        VitaContext.getErrorReporter().onCaughtThrowable(e);
                        return;
                    }

                    // Each successful reply sets the minimum gap before the next non-priority-8
                    // send.
                    requestDelayTime = fetchResp.getDelayTime();
                    if (CollectionUtils.isEmpty(fetchResp.getLatestComponents())) {
                        Logger.i("Vita.VitaFetcherImpl", "CheckUpdate: receive component: null");
                        componentManager.scheduleAutoClean();
                    }

                    for (RemoteComponentInfo remoteComponent : fetchResp.getLatestComponents()) {
                        if (remoteComponent == null) {
                            continue;
                        }
                        // Records per id whether the server marked the component as V3; later
                        // events read this flag.
                        V3CompUtils.setLocalComp(remoteComponent.componentId, remoteComponent.isV3Comp);
                        com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo fetchCompInfo = NullSafeOps.safeMapGet(newCompBizTypeMap, remoteComponent.componentId);
                        Logger.i("Vita.VitaFetcherImpl", "remove vitaFetcher fetchCompInfo: %s", fetchCompInfo);
                        boolean isHighPriority = false;
                        // Ids missing from the grouped map are reported with priority 2, not high
                        // priority, and the current time.
                        int statusCode = 2;
                        long requestTime = System.currentTimeMillis();
                        if (fetchCompInfo != null) {
                            isHighPriority = fetchCompInfo.isDownloadImmediately();
                            statusCode = fetchCompInfo.getDownloadPriority();
                            requestTime = fetchCompInfo.getStartTime();
                        }
                        reportCheckUpdateStage(remoteComponent.componentId, "check_update_result", NullSafeOps.safeMapGet(compNames, remoteComponent.componentId),
                                componentManager.getComponentVersion(remoteComponent.componentId), remoteComponent.version, seq, isHighPriority, statusCode, requestTime);
                    }
                    // The inherited checkUpdateWithFetch returns the downloads it started. Ids
                    // without one are answered as no-update now. Ids with one keep their listeners
                    // until notifyCompFetched runs for them, for example through onProcess.
                    List<CompDownloadInfo> downloadInfos = checkUpdateWithFetch(fetchReq, fetchResp, newCompBizTypeMap);
                    handleNoUpdateComps(fetchReq, downloadInfos);
                } else {
                    handleFetchError(fetchReq, status);
                }
            }
        });

        // The send time is recorded after client.fetch returns; the delay check in
        // fetchManualComponents measures from it.
        lastFetchTime = System.currentTimeMillis();

        // Reports the names of the components placed in this request.
        ReportUtil.reportManualRequest(fetchReq.getComponentNames());

        return Pair.create(true, new FetchResult(FetchResultType.SUCCESS, "Sent Success"));
    }

    /**
     * A null download list answers every id as no-update. A local version of "0.0.0" gives
     * NO_UPDATE_LOCAL_NULL, and any other local version gives NO_UPDATE_API with an empty message.
     */
    private void handleNoUpdateComps(FetchReq fetchReq, List<CompDownloadInfo> downloadInfos) {
        // Handle no update
        for (UpdateComp updateComp : fetchReq.getComponents()) {
            if (findDownloadInfo(updateComp, downloadInfos) == null) {
                if (TextUtils.equals(componentManager.getComponentVersion(updateComp.uniqueName), "0.0.0")) {
                    notifyCompFetched(updateComp.uniqueName, FetchOutcome.NO_UPDATE,
                            new FetchResult(FetchResultType.NO_UPDATE_LOCAL_NULL, "local no version, remote no version"));
                } else {
                    notifyCompFetched(updateComp.uniqueName, FetchOutcome.NO_UPDATE, new FetchResult(FetchResultType.NO_UPDATE_API, ""));
                }
            }

        }
    }

    /**
     * Every component in the request fails with API_RESULT_ERROR carrying the client status code.
     */
    private void handleFetchError(FetchReq fetchReq, int status) {
        for (UpdateComp updateComp : fetchReq.getComponents()) {
            notifyCompFetched(updateComp.uniqueName, FetchOutcome.FAIL,
                    new FetchResult(FetchResultType.API_RESULT_ERROR, "error code: " + status));
        }
    }

    /**
     * Linear search by component id; it returns the first match, or null when the list is null or
     * has no match.
     */
    private CompDownloadInfo findDownloadInfo(UpdateComp updateComp, List<CompDownloadInfo> downloadInfos) {
        if (downloadInfos == null) {
            return null;
        }
        for (CompDownloadInfo downloadInfo : downloadInfos) {
            if (TextUtils.equals(downloadInfo.remoteInfo.componentId, updateComp.uniqueName)) {
                return downloadInfo;
            }
        }
        return null;
    }

    /**
     * The same reason object is passed for every id; notifyCompFetched copies it per listener.
     * Null ids are skipped.
     */
    private void failComps(FetchResult reason, Set<String> compIds) {
        for (String compId : compIds) {
            if (compId == null) {
                continue;
            }
            Logger.w("Vita.VitaFetcherImpl", "failed:%s", reason.message);
            notifyCompFetched(compId, FetchOutcome.FAIL, reason);
        }
    }

    /**
     * Runs on the executor, outside the lock held by notifyCompFetched.
     */
    private void onCompCallback(String compId, FetchOutcome fetchOutcome, FetchResult fetchResult, FetchRequestInfo fetchRequestInfo) {
        invokeListenerCallback(compId, fetchOutcome, fetchResult, fetchRequestInfo);
    }

    // 拦截更新的处理结果
    private static void onPatchResult(String compId, boolean isSuccess, String errorMsg) {
        if (!isSuccess) {
            Logger.e("Vita.VitaFetcherImpl", "process result is false, compId is %s, errorMsg is %s", compId, errorMsg);
            return;
        }
        Logger.i("Vita.VitaFetcherImpl", "fileSeparatePatchCompUpdated success, , compId is %s", compId);
    }

    // 检查更新
    private void fetchLatestComps(FetchRequestInfo fetchRequestInfo) {
        FetchOverTimeMonitor.attach(fetchRequestInfo);
        List<String> newCompIdList = new ArrayList<>();
        interceptPatchComps(fetchRequestInfo.getCompIds(), newCompIdList);
        reportBizCheckUpdate(newCompIdList, fetchRequestInfo.getRequestSource(), fetchRequestInfo);

        compPreparer.onComponentsReady(newCompIdList);

        try {
            List<String> compIdList = new ArrayList<>(newCompIdList);
            Logger.i("Vita.VitaFetcherImpl", "fetch latest comps immediately for %s", compIdList);
            fetchManualComponents(compIdList, fetchRequestInfo.getRequestSource(), fetchRequestInfo);
        } catch (Exception e) {
            Logger.e("Vita.VitaFetcherImpl", "fetch latest comps exception", e);
        }
    }

    /**
     * Handles message -1000, the delayed send: it drains all pending batches and sends them at
     * priority 2. Per-id priorities set in groupCompBizTypes still travel with the components.
     * Returning true marks the message handled; any other message returns false.
     */
    private boolean handleFetchMessage(Message msg) {
        if (msg.what == -1000) {
            Logger.i("Vita.VitaFetcherImpl", "Receive Message FETCH_TARGET_COMPONENT. %d", msg.what);
            try {
                final Map<Collection<String>, FetchCompInfo> neededFetchCompMap = takePendingCompBizTypes();
                final Pair<Boolean, FetchResult> status = fetchRemoteComps(neededFetchCompMap, 2);
                if (!status.first) {
                    failComps(status.second, collectCompIds(neededFetchCompMap));
                }
            } catch (Exception e) {
                Logger.e("Vita.VitaFetcherImpl", SafeCalls.formatSafely("fetch components error: %s", NullSafeOps.safeExceptionMessage(e)), e);
            }
            return true;
        }
        return false;
    }

    /**
     * Every id in the list gets the same outcome and result. isSuccess false maps to FAIL.
     */
    @Override
    public void onProcess(List<String> compList, boolean isSuccess, FetchReporter.FetchResult fetchResult) {
        for (String compId : compList) {
            notifyCompFetched(compId, isSuccess ? FetchOutcome.SUCCESS : FetchOutcome.FAIL, fetchResult);
        }
    }

    // 下载完成回调
    @Override
    public synchronized void onDownloadResult(CompDownloadInfo downloadInfo, boolean isDowngrade, boolean isDiffPatch, String compressType) {
        if (TextUtils.isEmpty(downloadInfo.remoteInfo.componentId)) {
            Logger.e("Vita.VitaFetcherImpl", "uniqueName is invalid");
            return;
        }
        long now = System.currentTimeMillis();
        List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, downloadInfo.remoteInfo.componentId);
        if (fetchRequestInfoList != null && NullSafeOps.safeListSize(fetchRequestInfoList) > 0) {
            for (FetchRequestInfo fetchRequestInfo : fetchRequestInfoList) {
                if (fetchRequestInfo != null) {
                    ReportUtil.reportData(
                            "manual_update",
                            ConcurrentMapBuilder.of("eventType", "download_callback_result")
                                    .put("compId", CompIdUtils.getCompId(downloadInfo.remoteInfo.componentId))
                                    .put("isHighPriority", fetchRequestInfo.highPriority ? "1" : "0")
                                    .put("taskPriority", String.valueOf(StatusCodes.mapCode(fetchRequestInfo.priority)))
                                    .put("isDowngrade", String.valueOf(isDowngrade))
                                    .put("isDiff", String.valueOf(isDiffPatch))
                                    .put("compressType", compressType)
                                    .put("downloaderJump", String.valueOf(true))
                                    .put("processName", ProcessUtils.getCurrentProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                                    .put("isBackgroud", String.valueOf(foregroundChecker.isEmpty()))
                                    .put("isFirst", String.valueOf(fetchRequestInfo.isFirstUpdate(downloadInfo.remoteInfo.componentId)))
                                    .put("isV3Update", String.valueOf(downloadInfo.remoteInfo.isV3Comp))
                                    .getMap(),
                            ConcurrentMapBuilder.of("oldVersion", downloadInfo.localVersion != null ? downloadInfo.localVersion : "")
                                    .put("newVersion", downloadInfo.remoteInfo.version != null ? downloadInfo.remoteInfo.version : "")
                                    .getMap(),
                            null,
                            ConcurrentMapBuilder.of("costTime", now - fetchRequestInfo.requestTime)
                                    .getMap()

                    );
                    fetchRequestInfo.downloadEndTime = now;
                    fetchRequestInfo.downloadWaitTime = Math.max(0, downloadInfo.downloadTime - downloadInfo.downloadNetTime);
                    fetchRequestInfo.downloadNetTime = downloadInfo.downloadNetTime;
                    fetchRequestInfo.downloadIsJumpSuspend = downloadInfo.downloadIsJumpSuspend;
                    fetchRequestInfo.downloadIsBgSuspend = downloadInfo.downloadIsBgSuspend;
                    fetchRequestInfo.reWritedHost = downloadInfo.reWritedHost;
                    fetchRequestInfo.downgrade = isDowngrade;
                    fetchRequestInfo.stage = "download_callback_result";
                }
            }
        }
    }

    /**
     * True when any request still waiting for the id asked for high priority. An id with no
     * waiting requests gives false.
     */
    @Override
    public synchronized boolean isHighPriority(String compId) {
        List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, compId);
        if (fetchRequestInfoList != null && NullSafeOps.safeListSize(fetchRequestInfoList) > 0) {
            for (FetchRequestInfo fetchRequestInfo : fetchRequestInfoList) {
                if (fetchRequestInfo != null && fetchRequestInfo.highPriority) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The requests waiting for a result, by component id: a component listed here is in the fetch
     * queue.
     */
    public Map<String, List<FetchRequestInfo>> getDownloadingComponents() {
        return fetchListeners;
    }

    /**
     * Priority 8 returns immediately. Otherwise the result is the highest waiting priority, but
     * never below 2. For example, [1,5] gives 5, [1] gives 2 and [3,8] gives 8. An id with no
     * waiting requests gives 2.
     */
    @Override
    public synchronized int getTaskPriority(String compId) {
        List<FetchRequestInfo> fetchRequestInfoList = NullSafeOps.safeMapGet(fetchListeners, compId);
        if (fetchRequestInfoList != null && NullSafeOps.safeListSize(fetchRequestInfoList) > 0) {
            int statusCode = 2;
            for (FetchRequestInfo fetchRequestInfo : fetchRequestInfoList) {
                if (fetchRequestInfo != null && fetchRequestInfo.priority == 8) {
                    return 8;
                }
                if (fetchRequestInfo != null) {
                    statusCode = Math.max(fetchRequestInfo.priority, statusCode);
                }
            }
            return statusCode;
        }
        return 2;
    }
}
