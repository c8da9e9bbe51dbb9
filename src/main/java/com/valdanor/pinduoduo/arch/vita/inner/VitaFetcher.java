/*
 * Collects requests to check named components for updates, merges them into one server query, and
 * hands each caller's listener a result once the check, or a later download, completes. execute
 * records a batch in newOriginCompBizTypeMap and each caller's CompInfo in compInfosMap. It then
 * either sends at once or defers to the FETCH_TARGET_COMPONENT handler when the previous request
 * went out less than requestDelayTime ago. newInnerExecute drains the pending batches, merges them
 * per component, sends the query and, in its callback, resolves listeners for failures and for
 * components absent from the download list. Download and finish notifications arrive through
 * onCompDownload and onCompFinishUpdate, which fill timing fields in CompInfo and feed the
 * "manual_update" reports, while executeCompFlagTask separately queries manualFetchApi to fill in
 * missing flags on local components.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.IVitaInterface;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Lists;
import com.valdanor.pinduoduo.arch.vita.utils.ManualPropertyUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.b.a_2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.m;
import com.valdanor.pinduoduo.threadpool.n;
import com.valdanor.pinduoduo.threadpool.r;
import com.valdanor.pinduoduo.threadpool.s;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Extends VitaUpdater, whose sendRequest and notReadyToUpdate this class relies on, and registers
 * itself as the manager's inner component update listener in the constructor.
 */
public class VitaFetcher extends VitaUpdater implements VitaManager.OnInnerCompUpdateListener {
    private static final String TAG = "Vita.VitaFetcher";
    public static final String UPDATE_API_PATH = "/api/app/v1/component/manual/query";

    /**
     * Shared by all instances and starting at 1; each newInnerExecute call that gets past its
     * early returns takes the next value, so the start_check_update and check_update_result
     * reports of one request carry the same index.
     */
    private static final AtomicInteger sRequestIndex = new AtomicInteger(1);

    /**
     * Configuration key read once in the constructor; its value, parsed as an int, replaces the
     * default throttle window of 1000 ms.
     */
    private static final String KEY_REQUEST_DELAY_TIME = "vita.sub_component_request_delay_1090";
    /**
     * Message code that execute posts to pddHandler when it defers a request; the handler's
     * callback acts only on messages with this code.
     */
    private static final int FETCH_TARGET_COMPONENT = -1000;

    /**
     * Fallback window in milliseconds, also passed to configCenter as the default value string.
     */
    private int DEFAULT_REQUEST_DELAY_TIME = 1000;
    /**
     * Minimum gap in milliseconds between sent requests for callers whose priority is not 8. It
     * may be replaced by the configured value in the constructor and by a positive resp.delayTime
     * after each successful check.
     */
    private int requestDelayTime = DEFAULT_REQUEST_DELAY_TIME;
    /**
     * Wall-clock time of the last request that sendRequest reported as sent; it stays -1 until
     * then, and execute's lastRequestTime > 0 test lets the first call go out at once.
     */
    private long lastRequestTime = -1;
    /**
     * key: compId
     */
    private Map<String, List<CompInfo>> compInfosMap = new ConcurrentHashMap<>();
    /**
     * Pending batches not yet sent, keyed by the id list given to execute and valued by that
     * call's settings. Because list keys compare by content, a second pending batch with the same
     * ids in the same order replaces the earlier batch's FetchCompInfo. getNewTempCompBizTypeMap
     * empties it when a request is built.
     */
    private Map<Collection<String>, FetchCompInfo> newOriginCompBizTypeMap = new ConcurrentHashMap<>();
    /**
     * Per-component cap on recovery attempts, parsed from the JSON object in
     * "component.component_recovery_max_count"; components missing from it have no cap in
     * md5CheckerErrorCompIdVersionProc.
     */
    private Map<String, Integer> recoveryMaxCountMap;
    /**
     * Recovery attempts made so far in this process, counted against recoveryMaxCountMap.
     */
    private final Map<String, Integer> recoveryMaxCountLocalMap = new ConcurrentHashMap<>();

    /**
     * Receives one task per waiting CompInfo when onCompFetched dispatches a result.
     */
    private m pddExecutor;
    /**
     * Callback for deferred requests: when a FETCH_TARGET_COMPONENT message arrives it drains
     * every pending batch, including ones added after the message was posted, and sends them with
     * isPushStart false and reqPriority 2. If the request is not sent, every drained component is
     * resolved as failed. Exceptions are caught so a failure does not escape the callback.
     */
    private n pddHandler = s.d().a(ThreadBiz.BS, (Message message) -> {
        if (message.what == FETCH_TARGET_COMPONENT) {
            b_2.c(TAG, "Receive Message FETCH_TARGET_COMPONENT. " + message.what);
            try {
                Map<Collection<String>, FetchCompInfo> newOriginCompBizTypeMap = getNewTempCompBizTypeMap();
                Pair<Boolean, FetchReporter.FetchResult> pair = newInnerExecute(newOriginCompBizTypeMap, false, 2);
                if (!UnboxGuard.unbox(pair.first)) {
                    invokeOnFetchListener(false, pair.second, getNewAllCompIds(newOriginCompBizTypeMap), null);
                }
            } catch (Exception e) {
                b_2.e(TAG, "fetch components error: " + SafeCalls.getStackTraceString(e), e);
            }
        }
    });

    /**
     * Reads the throttle window and recovery caps from configCenter; with a null configCenter the
     * window stays 1000 ms and the caps are parsed from "{}". Registering with the vita manager is
     * what routes onCompFinishUpdate calls here.
     */
    public VitaFetcher(VitaFileManager vitaFileManager, IVitaInterface vitaInterface, IConfigCenter configCenter) {
        super(vitaFileManager, vitaInterface);
        if (configCenter != null) {
            String delayTimeStr = configCenter.getConfiguration(KEY_REQUEST_DELAY_TIME, String.valueOf(DEFAULT_REQUEST_DELAY_TIME));
            try {
                // An empty string keeps the current value; a non-numeric one throws, is caught and
                // also leaves the default.
                if (!TextUtils.isEmpty(delayTimeStr)) {
                    requestDelayTime = Integer.parseInt(delayTimeStr);
                }
            } catch (Exception e) {
                b_2.e(TAG, "VitaFetcher parse requestDelayTime error. delayTimeStr: " + delayTimeStr, e);
            }
        }
        VitaContext.getVitaManager().addOnInnerCompUpdateListener(this);

        String maxCountStr = configCenter != null
                ? configCenter.getConfiguration("component.component_recovery_max_count", "{}")
                : "{}";
        Gson gson = new Gson();
        // The JSON maps compId to the maximum number of recoveries, for example {"x":2} allows two
        // version resets of x in this process.
        recoveryMaxCountMap = (Map<String, Integer>) SafeUtils.fromJson(gson, maxCountStr, new TypeToken<Map<String, Integer>>() {}.getType());

        pddExecutor = s.d().a(r.VitaFetcher);
    }

    /**
     * Reports the config_check_update event for a requested component and marks compInfo as having
     * reached that stage; reportManualUpdateort only stamps startCheckUpdateTime when
     * currentStatus is config_check_update. When the manual-update switch is off it returns before
     * touching compInfo, so the later stage times stay 0. newVersion is the component's entry in
     * the online version JSON, or empty when absent.
     */
    private void reportManualUpdate(String compId, CompInfo compInfo, String bizType, JSONObject object, boolean isSameVersion) {
        if( !ABUtils.isCompManualUpdate()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        String oldVersion = VitaContext.getFileManager().getComponentVersion(compId);
        String newVersion = object.optString(compId, null);
        ReportUtil.report("manual_update",
                Maps.create("eventType", "config_check_update")
                        .put("compId", compId)
                        .put("isHighPriority", compInfo.downloadImmediately ? "1" : "0")
                        .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(compInfo.downloadPriority)))
                        .put("processName", a_2.c(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("isBackgroud", String.valueOf(VitaContext.getForeground().isBackground()))
                        .put("isFirst", String.valueOf(compInfo.isFirstUpdate(compId)))
                        .map(),
                Maps.create("oldVersion", oldVersion == null ? "" : oldVersion)
                        .put("newVersion", newVersion == null ? "" : newVersion)
                        .put("isVersionSame", String.valueOf(isSameVersion))
                        .put("bizType", bizType == null ? "default" : bizType)
                        .map(),
                null,
                Maps.create("costTime", currentTime - compInfo.startTime)
                        .map());
        compInfo.configCheckUpdateTime = currentTime;
        compInfo.currentStatus = "config_check_update";
    }

    /**
     * Entry point with an explicit bizType; the caller's record gets priority 8 when
     * downloadImmediately is true and 2 otherwise, and never allows background download.
     */
    public synchronized void execute(List<String> compIds, IFetcherListener listener, boolean downloadImmediately, String bizType) {
        CompInfo compInfo = new CompInfo(listener, downloadImmediately, System.currentTimeMillis(), compIds, false);
        execute(compIds, bizType, compInfo);
    }

    /**
     * Core entry: drops components whose local version already matches the online config, queues
     * the rest as one batch, registers the caller's listener per queued component and then sends
     * or defers. The method is synchronized, so concurrent callers add their batches one at a
     * time; a null or empty bizType becomes "default".
     */
    public synchronized void execute(List<String> compIds, String bizType, CompInfo compInfo) {
        if (TextUtils.isEmpty(bizType)) {
            bizType = "default";
        }
        // Works on a copy so removeAll below leaves the caller's list unchanged, and the copy
        // later serves as the batch key.
        List<String> compIdsTemp = new ArrayList<>(compIds);
        // Every requested id goes through unblockComponent, including ids that the version filter
        // drops below.
        Iterator<String> unblockIterator = SafeCalls.iterator(compIdsTemp);
        while (unblockIterator.hasNext()) {
            String compId = unblockIterator.next();
            VitaContext.getVitaManager().unblockComponent(compId);
        }
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        // The version shortcut runs only when its switch is on and a config center exists; the
        // online config maps compId to its latest version string.
        if (ABUtils.enableToOptimizeManualCompUpdate() && configCenter != null) {
            try {
                String configuration = configCenter.getConfiguration("component.manual_component_latest_version", "{}");
                JSONObject object = new JSONObject(configuration);
                List<String> filterCompIds = new ArrayList<>();
                // An id stays in the request when it has no online entry or no local copy (null or
                // "0.0.0"); it is dropped only when both versions exist and are equal, e.g. local
                // "1.2.0" and online "1.2.0".
                for (String key : compIdsTemp) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String onlineVersion = object.optString(key, null);
                    if (onlineVersion == null) {
                        b_2.b(TAG, "component version is not config online: key=" + key);
                        continue;
                    }
                    String localVersion = VitaContext.getFileManager().getComponentVersion(key);
                    if (localVersion == null || TextUtils.equals(localVersion, "0.0.0")) {
                        b_2.b(TAG, "component is not exists in local: key=" + key);
                        continue;
                    }
                    if (TextUtils.equals(localVersion, onlineVersion)) {
                        b_2.c(TAG, "component version equals config online, intercept!! key=" + key);
                        filterCompIds.add(key);
                        reportManualUpdate(key, compInfo, bizType, object, true);
                    }
                }
                // removeAll runs after the loop, so an exception while scanning leaves the list
                // unfiltered.
                compIdsTemp.removeAll(filterCompIds);
                // Dropped ids get their NO_UPDATE result right away with NO_UPDATE_QPS through
                // onCompFetched2; they are never registered in compInfosMap, so other callers
                // waiting on them are not resolved here.
                for (String tempCompId : filterCompIds) {
                    if (compInfo.listener != null) {
                        onCompFetched2(tempCompId, FetchReporter.FetchOutcome.NO_UPDATE,
                                new FetchReporter.FetchResult(FetchReporter.FetchResultType.NO_UPDATE_QPS, "no need to update"),
                                compInfo);
                    }
                }
                // The ids still in the request each get a config_check_update report marked as not
                // the same version.
                for (String tempCompId : compIdsTemp) {
                    reportManualUpdate(tempCompId, compInfo, bizType, object, false);
                }
            } catch (Exception e) {
                b_2.c(TAG, "process manual version error", e);
            }
        }
        // When every id was filtered out nothing is queued, but the send-or-defer step below still
        // runs and may send batches left by earlier deferred calls.
        if (SafeCalls.size(compIdsTemp) != 0) {
            // The batch carries the caller's startTime, which reportManualUpdateort later uses to
            // find this caller's CompInfo.
            FetchCompInfo fetchCompInfo = new FetchCompInfo(bizType, compInfo.downloadImmediately, compInfo.startTime, compInfo.reqAllowBackgroundDownload, compInfo.downloadPriority);
            SafeCalls.put(newOriginCompBizTypeMap, compIdsTemp, fetchCompInfo);
            // Without a listener nothing is registered, so results for this batch reach only other
            // callers waiting on the same components.
            if (compInfo.listener != null) {
                Iterator<String> registerIterator = SafeCalls.iterator(compIdsTemp);
                while (registerIterator.hasNext()) {
                    registerFetcherListener(registerIterator.next(), compInfo);
                }
            }
        }
        long currentTime = System.currentTimeMillis();
        long cost = currentTime - lastRequestTime;
        // Priority 8 always sends now; others wait out the rest of the window. Example: last
        // request at 10000 ms, now 10400 ms and a 1000 ms window give cost 400 and a deferral of
        // 600 ms. The first call ever (lastRequestTime -1) and calls after the window send
        // immediately.
        if (compInfo.downloadPriority != 8 && lastRequestTime > 0 && cost < requestDelayTime) {
            b_2.c(TAG, "Will fetch components after " + (requestDelayTime - cost) + "ms for components: \n" + compIdsTemp);
            // Both pddHandler calls use the FETCH_TARGET_COMPONENT code; the second passes the
            // remaining wait, requestDelayTime - cost.
            pddHandler.a(FETCH_TARGET_COMPONENT);
            pddHandler.a("VitaFetch#fetchTargetComponent", FETCH_TARGET_COMPONENT, requestDelayTime - cost);
        } else {
            // Sends every pending batch, not only this caller's, with this caller's
            // downloadImmediately and priority; if it was not sent, all drained components are
            // resolved as failed through invokeOnFetchListener.
            Map<Collection<String>, FetchCompInfo> newOriginCompBizTypeMap = getNewTempCompBizTypeMap();
            Pair<Boolean, FetchReporter.FetchResult> pair = newInnerExecute(newOriginCompBizTypeMap, compInfo.downloadImmediately, compInfo.downloadPriority);
            if (!UnboxGuard.unbox(pair.first)) {
                Set<String> compIdsNewTemp = getNewAllCompIds(newOriginCompBizTypeMap);
                invokeOnFetchListener(false, pair.second, compIdsNewTemp, null);
            }
        }
    }

    /**
     * Flattens the batch keys into one set of ids, so an id named in several batches appears once;
     * null or empty keys are skipped and a null or empty map yields an empty set.
     */
    private Set<String> getNewAllCompIds(Map<Collection<String>, FetchCompInfo> newOriginCompBizTypeMap) {
        Set<String> compIdsNewAll = new HashSet<>();
        if (newOriginCompBizTypeMap == null || newOriginCompBizTypeMap.isEmpty()) {
            return compIdsNewAll;
        }
        Set<Collection<String>> compIdsNewSets = newOriginCompBizTypeMap.keySet();
        if (compIdsNewSets == null || compIdsNewSets.isEmpty()) {
            return compIdsNewAll;
        }
        for (Collection<String> compIdsNew : compIdsNewSets) {
            if (compIdsNew == null || compIdsNew.isEmpty()) {
                continue;
            }
            compIdsNewAll.addAll(compIdsNew);
        }
        return compIdsNewAll;
    }

    /**
     * Copies the pending batches and empties the shared map while holding this object's lock, the
     * same lock execute holds while adding, so each batch lands in exactly one snapshot.
     */
    private Map<Collection<String>, FetchCompInfo> getNewTempCompBizTypeMap() {
        synchronized (this) {
            Map<Collection<String>, FetchCompInfo> tempMap = new HashMap<>(newOriginCompBizTypeMap);
            newOriginCompBizTypeMap.clear();
            return tempMap;
        }
    }

    /**
     * Same as the bizType overload with bizType null, which execute turns into "default".
     */
    public synchronized void execute(List<String> compIds, IFetcherListener listener, boolean downloadImmediately) {
        CompInfo compInfo = new CompInfo(listener, downloadImmediately, System.currentTimeMillis(), compIds, false);
        execute(compIds, null, compInfo);
    }

    /**
     * Appends compInfo to the waiting list of compId, creating a synchronized list for the first
     * caller and marking that caller isFirst; later callers of the same component are appended
     * behind it with isFirst left false. Empty ids are ignored.
     */
    private synchronized void registerFetcherListener(String compId, CompInfo compInfo) {
        if (TextUtils.isEmpty(compId))
        {
            return;
        }
        b_2.c(TAG, "register IFetcherListener for " + compId);
        List<CompInfo> compInfos = SafeCalls.get(compInfosMap, compId);
        if (compInfos == null) {
            compInfos = Collections.synchronizedList(new ArrayList<>());
            compInfo.isFirst = true;
        }
        compInfos.add(compInfo);
        SafeCalls.put(compInfosMap, compId, compInfos);
    }

    /**
     * Reports the biz_callback_result event with the outcome and whichever stage durations are
     * known. Example: bizCheck 100, configCheck 150, startCheck 300, checkResult 800 and no
     * download time give configCheckTime 50, startCheckTime 150 and checkUpdateTime 500, with no
     * download fields. bizCheckSubUpdateTime is not assigned in this file, so every one of these
     * durations depends on a caller setting it.
     */
    private void reportManualUpdate(String compId, FetchReporter.FetchOutcome result, FetchReporter.FetchResult resultInfo, CompInfo compInfo) {
        if( !ABUtils.isCompManualUpdate()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // This is the local version at callback time, reported as new_version.
        String newVersion = VitaContext.getFileManager().getComponentVersion(compId);
        HashMap<String, String> tags = new HashMap<>();
        SafeCalls.put(tags, "eventType", "biz_callback_result");
        SafeCalls.put(tags, "compId", compId);
        SafeCalls.put(tags, "isHighPriority", compInfo.downloadImmediately ? "1" : "0");
        SafeCalls.put(tags, "taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(compInfo.downloadPriority)));
        SafeCalls.put(tags, "result", String.valueOf(result));
        SafeCalls.put(tags, "downloaderJump", String.valueOf(true));
        SafeCalls.put(tags, "isFirst", String.valueOf(compInfo.isFirstUpdate(compId)));
        // A success for a caller that was not the first to register is reported as SUCCESS_ADV,
        // since it rode on another caller's fetch. This changes the resultInfo seen by this
        // listener too.
        if( result == FetchReporter.FetchOutcome.SUCCESS && !compInfo.isFirst) {
            resultInfo.resultType = FetchReporter.FetchResultType.SUCCESS_ADV;
        }
        SafeCalls.put(tags, "resultType", String.valueOf(resultInfo.resultType));
        SafeCalls.put(tags, "processName", a_2.c(PddActivityThread.currentApplication().getApplicationContext()));
        SafeCalls.put(tags, "isBackgroud", String.valueOf(VitaContext.getForeground().isBackground()));
        HashMap<String, String> errors = new HashMap<>();
        SafeCalls.put(errors, "errorMsg", resultInfo.message);
        SafeCalls.put(errors, "new_version", newVersion);
        HashMap<String, Long> extras = new HashMap<>();
        SafeCalls.put(extras, "costTime", currentTime - compInfo.startTime);
        // Each nested check needs the previous stage time to be non-zero; a 0 means the stage was
        // never recorded, and the chain stops there.
        if( compInfo.bizCheckSubUpdateTime != 0 && compInfo.configCheckUpdateTime != 0) {
            SafeCalls.put(extras, "configCheckTime", compInfo.configCheckUpdateTime - compInfo.bizCheckSubUpdateTime);
            if( compInfo.startCheckUpdateTime != 0 ) {
                SafeCalls.put(extras, "startCheckTime", compInfo.startCheckUpdateTime - compInfo.configCheckUpdateTime);
                if( compInfo.checkUpdateResultTime != 0 ) {
                    SafeCalls.put(extras, "checkUpdateTime", compInfo.checkUpdateResultTime - compInfo.startCheckUpdateTime);
                    if( compInfo.downloadCallbackResultTime != 0 ) {
                        SafeCalls.put(extras, "downloadTime", compInfo.downloadCallbackResultTime - compInfo.checkUpdateResultTime);
                        SafeCalls.put(extras, "downloadWaitTime", compInfo.downloadWaitTime);
                        SafeCalls.put(extras, "downloadNetTime", compInfo.downloadNetTime);
                        SafeCalls.put(tags, "downloadIsJumpSuspend", String.valueOf(compInfo.downloadIsJumpSuspend));
                        SafeCalls.put(tags, "downloadIsBgSuspend",String.valueOf(compInfo.downloadIsBgSuspend) );
                        SafeCalls.put(tags, "isDowngrade", String.valueOf(compInfo.isDowngrade));
                        // patchTime runs from the download callback to now.
                        SafeCalls.put(extras, "patchTime", currentTime - compInfo.downloadCallbackResultTime);
                    }
                }
            }
        }
        ReportUtil.report("manual_update",
                tags, errors, null, extras);
    }

    /**
     * Reports finish_biz_callback after the listener has returned, with the total time since the
     * request started and callbackTime, the time spent inside onFetchEnd.
     */
    private void reportManualUpdate(String compId, long costTime, long callbackTime, boolean downloadImmediately, int downloadPriority, boolean isFirst) {
        if( !ABUtils.isCompManualUpdate()) {
            return;
        }
        String newVersion = VitaContext.getFileManager().getComponentVersion(compId);
        ReportUtil.report("manual_update",
                Maps.create("eventType", "finish_biz_callback")
                        .put("compId", compId)
                        .put("isHighPriority", downloadImmediately ? "1" : "0")
                        .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(downloadPriority)))
                        .put("processName", a_2.c(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("isBackgroud", String.valueOf(VitaContext.getForeground().isBackground()))
                        .put("isFirst", String.valueOf(isFirst))
                        .map(),
                Maps.create("new_version", newVersion == null ? "" : newVersion).map(),
                null,
                Maps.create("costTime", costTime)
                        .put("callbackTime", callbackTime)
                        .map());
    }

    /**
     * Acts only on components the separate patch manager flags: when the local copy is still
     * file-separate patching, the outcome becomes SUCCESS and resultInfo is rewritten in place to
     * SUCCESS with no message before onFileSeparatePatchCompUpdated is told. The reassigned
     * updateResult stays local to this method, while the changes to resultInfo are seen by the
     * caller and by every listener copy made from it afterwards.
     */
    private void fileSeparateCompFetched(final String compKey,
                                         FetchReporter.FetchOutcome updateResult,
                                         FetchReporter.FetchResult resultInfo) {
        if( !VitaContext.getSeparatePatchManager().isFileSeparatePatchCompId(compKey)) {
            return;
        }
        LocalComponentInfo localComponentInfo = vitaFileManager.getLocalComponent(compKey);
        if( localComponentInfo != null && localComponentInfo.isFileSeparatePatching ) {
            updateResult = FetchReporter.FetchOutcome.SUCCESS;
            resultInfo.resultType = FetchReporter.FetchResultType.SUCCESS;
            resultInfo.message = null;
        }
        // Requires getVitaManager() to return a VitaManagerImpl; any other type throws
        // ClassCastException here.
        VitaManagerImpl vitaManager = (VitaManagerImpl)VitaContext.getVitaManager();
        vitaManager.onFileSeparatePatchCompUpdated(compKey, updateResult, resultInfo.message);
    }
    /**
     * Delivers a result to one given CompInfo without touching compInfosMap, after the separate
     * patch notification; execute uses it for ids it filters out.
     */
    public void onCompFetched2(final String compKey,
                               FetchReporter.FetchOutcome updateResult,
                               FetchReporter.FetchResult resultInfo,
                               CompInfo compInfo) {
        fileSeparateCompFetched(compKey, updateResult, resultInfo);
        onCompFetched(compKey, updateResult, resultInfo, compInfo);
    }
    /**
     * Handles one CompInfo: reports the result, hands the listener a FetchEndInfo and then reports
     * how long onFetchEnd took. Durations are clamped at 0, so a stage never reached gives 0
     * rather than a negative value, e.g. checkUpdateResultTime 0 and startTime 5000 give 0.
     */
    private void onCompFetched(final String compKey,
                               final FetchReporter.FetchOutcome updateResult,
                               final FetchReporter.FetchResult resultInfo,
                               CompInfo compInfo) {
        if (compInfo.listener != null) {
            reportManualUpdate(compKey, updateResult, resultInfo, compInfo);
            // elapsedRealtime is monotonic, so the callback duration is unaffected by wall-clock
            // changes; the total cost below uses currentTimeMillis because startTime is
            // wall-clock.
            long startTime = SystemClock.elapsedRealtime();
            IFetcherListener.FetchEndInfo fetchEndInfo = new IFetcherListener.FetchEndInfo(
                    compKey,
                    updateResult,
                    resultInfo.message,
                    resultInfo.resultType,
                    Math.max(0, compInfo.checkUpdateResultTime - compInfo.startTime),
                    Math.max(0, compInfo.downloadCallbackResultTime - compInfo.checkUpdateResultTime));
            compInfo.listener.onFetchEnd(fetchEndInfo);
            long costTime = (SystemClock.elapsedRealtime() - startTime);
            b_2.c(TAG, "%s callback cost time is %d", compKey, costTime);
            reportManualUpdate(compKey,
                    System.currentTimeMillis() - compInfo.startTime,
                    costTime,
                    compInfo.downloadImmediately,
                    compInfo.downloadPriority,
                    compInfo.isFirstUpdate(compKey));
        }
    }

    /**
     * Resolves every caller waiting on compKey with one outcome. Each waiting CompInfo gets its
     * own FetchResult copy, because reportManualUpdate may rewrite resultType to SUCCESS_ADV for
     * non-first callers, and the copy keeps that change from reaching the others. The entry is
     * removed after the tasks are handed to pddExecutor, so a later result for the same component
     * finds no listeners.
     */
    private synchronized void onCompFetched(final String compKey, final FetchReporter.FetchOutcome updateResult, final FetchReporter.FetchResult resultInfo) {
        if (TextUtils.isEmpty(compKey)) {
            return;
        }

        fileSeparateCompFetched(compKey, updateResult, resultInfo);

        // With no registered callers, nothing is done beyond the separate patch notification
        // above.
        List<CompInfo> compInfosTemp = SafeCalls.get(compInfosMap, compKey);
        if (compInfosTemp == null || SafeCalls.size(compInfosTemp) <= 0) {
            return;
        }
        Iterator<CompInfo> iterator = SafeCalls.iterator(compInfosTemp);
        while (iterator.hasNext()) {
            CompInfo compInfo = iterator.next();
            if (compInfo != null) {
                // Made per caller after fileSeparateCompFetched may have rewritten resultInfo, so
                // every copy carries that rewrite.
                FetchReporter.FetchResult ownResult = new FetchReporter.FetchResult(resultInfo.resultType, resultInfo.message);
                pddExecutor.b(ThreadBiz.BS, "VitaFetcher#onCompFetched",
                        () -> {
                            onCompFetched(compKey, updateResult, ownResult, compInfo);
                        });
            }
        }
        compInfosMap.remove(compKey);
        b_2.c(TAG, "invoke and remove IFetcherListener for comp: %s; result: %s, listener size: %d", compKey, updateResult, SafeCalls.size(compInfosTemp));
    }

    /**
     * Turns batches keyed by id lists into one FetchCompInfo per id. An id named in several
     * batches keeps the start time, biz type and immediacy of the batch met first, but is raised
     * to priority 8 and to background-allowed if any batch asks for it, and addBizType is called
     * with every batch's biz type. Example: ["a","b"] with "x", priority 2 and ["b"] with "y",
     * priority 8 give a at 2 and b at 8, with addBizType called for "x" and "y".
     */
    private Map<String, FetchCompInfo> getNewCompBizTypeMap(Map<Collection<String>, FetchCompInfo> originCompBizTypeMap) {
        Map<String, FetchCompInfo> compBizTypeMap = new HashMap<>();
        if (originCompBizTypeMap == null || originCompBizTypeMap.isEmpty()) {
            b_2.d(TAG, "getNewCompBizTypeMap originCompBizTypeMap: " + originCompBizTypeMap);
            return compBizTypeMap;
        }
        Set<Collection<String>> comIdListSet = originCompBizTypeMap.keySet();
        if (comIdListSet == null || comIdListSet.isEmpty()) {
            b_2.d(TAG, "getNewCompBizTypeMap comIdListSet: " + comIdListSet);
            return compBizTypeMap;
        }
        for (Collection<String> compIds : comIdListSet) {
            if (compIds == null || compIds.isEmpty()) {
                b_2.d(TAG, "getNewCompBizTypeMap compIds: " + compIds);
                continue;
            }
            FetchCompInfo fetchCompInfoTemp = SafeCalls.get(originCompBizTypeMap, compIds);
            if (fetchCompInfoTemp == null) {
                // A batch without settings is treated as "default", not immediate, without
                // background download, at priority 2, starting now.
                fetchCompInfoTemp = new FetchCompInfo("default", false, System.currentTimeMillis(), false, 2);
            }
            for (String compId : compIds) {
                if (TextUtils.isEmpty(compId)) {
                    b_2.d(TAG, "getNewCompBizTypeMap compId: " + compId);
                    continue;
                }
                FetchCompInfo fetchCompInfo = SafeCalls.get(compBizTypeMap, compId);
                if (fetchCompInfo == null) {
                    // A fresh copy per id keeps later merges for one id from changing the settings
                    // of other ids in the same batch.
                    fetchCompInfo = new FetchCompInfo(fetchCompInfoTemp.getBizType(), fetchCompInfoTemp.isDownloadImmediately(), fetchCompInfoTemp.getStartTime(), fetchCompInfoTemp.isAllowBackgroundDownload(), fetchCompInfoTemp.getDownloadPriority());
                } else {
                    if (fetchCompInfo.getDownloadPriority() != 8 && fetchCompInfoTemp.getDownloadPriority() == 8) {
                        fetchCompInfo.setDownloadPriority(8);
                    }

                    if (!fetchCompInfo.isAllowBackgroundDownload() && fetchCompInfoTemp.isAllowBackgroundDownload()) {
                        fetchCompInfo.setAllowBackgroundDownload(true);
                    }
                }
                fetchCompInfo.addBizType(fetchCompInfoTemp.getBizType());
                SafeCalls.put(compBizTypeMap, compId, fetchCompInfo);
            }
        }
        b_2.c(TAG, "getNewCompBizTypeMap compBizTypeMap is: " + compBizTypeMap);
        return compBizTypeMap;
    }

    /**
     * Reports a check stage for one component and advances the stage of waiting CompInfo records
     * whose startTime equals startTime. Moving from config_check_update to start_check_update
     * stamps startCheckUpdateTime; any status after start_check_update stamps
     * checkUpdateResultTime; currentStatus always becomes status. Callers of the same component
     * with a different start time are not advanced. Nothing is recorded when the switch is off.
     */
    private synchronized void reportManualUpdateort(String compId, String status, String bizType, String oldVersion, String newVersion, int index, boolean isDownloadImmediately, int downloadPriority, long startTime) {
        if (!ABUtils.isCompManualUpdate()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Null versions are reported as empty strings, so isSameVersion is true when both are null
        // or both are empty.
        oldVersion = oldVersion != null ? oldVersion : "";
        newVersion = newVersion != null ? newVersion : "";
        ReportUtil.report("manual_update",
                Maps.create("eventType", status)
                        .put("compId", compId)
                        .put("processName", a_2.c(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("isHighPriority", isDownloadImmediately ? "1" : "0")
                        .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(downloadPriority)))
                        .put("downloaderJump", String.valueOf(true))
                        .put("isBackgroud", String.valueOf(VitaContext.getForeground().isBackground()))
                        .put("isFirst", String.valueOf(VitaUtils.isFirstUpdate(compId)))
                        .map(),
                Maps.create("oldVersion", oldVersion)
                        .put("newVersion", newVersion)
                        .put("isSameVersion", String.valueOf(TextUtils.equals(oldVersion, newVersion)))
                        .put("bizType", bizType != null ? bizType : "default")
                        .map(),
                null,
                Maps.create("index", (long) index)
                        .put("costTime", currentTime - startTime)
                        .map());

        List<CompInfo> compInfos = SafeCalls.get(compInfosMap, compId);
        if (compInfos != null && SafeCalls.size(compInfos) > 0) {
            Iterator<CompInfo> iterator = SafeCalls.iterator(compInfos);
            while (iterator.hasNext()) {
                CompInfo compInfo = iterator.next();
                // Records from different execute calls are told apart only by their start time in
                // milliseconds.
                if (compInfo.startTime == startTime) {
                    if (TextUtils.equals(status, "start_check_update") && TextUtils.equals(compInfo.currentStatus, "config_check_update")) {
                        compInfo.startCheckUpdateTime = currentTime;
                    } else if (TextUtils.equals(compInfo.currentStatus, "start_check_update")) {
                        compInfo.checkUpdateResultTime = currentTime;
                    }
                    compInfo.currentStatus = status;
                }
            }
        }
    }

    /**
     * For a component the md5 checker flagged, while the file-error-check and retry switches are
     * on, sets its in-memory version to "0.0.0" before its UpdateComp is looked up, unless the
     * local info is absent or that version is blocked. With a cap of 2, the first two calls reset
     * and count to 1 and 2, and the third stops at countLocal 2 >= 2; without a cap every call
     * resets. A cap of 0 still allows one reset, because the count is compared only once an entry
     * exists.
     */
    private void md5CheckerErrorCompIdVersionProc(String updateCompId) {
        if (VitaValidatorNew.get().isFileErrorCheckSwitch()
                && ABUtils.isRetryDownloadSwitch()
                && VitaValidatorNew.get().isMd5CheckerErrorCompId(updateCompId)) {

            LocalComponentInfo localComponentInfo = vitaFileManager.getLocalComponent(updateCompId);
            if (localComponentInfo == null) {
                b_2.c(TAG, "localComponentInfo is null, compId is " + updateCompId);
                return;
            }
            if( VitaManagerImpl.get().isBlock(updateCompId, localComponentInfo.version)) {
                b_2.c(TAG, "isBlock, compId is " + updateCompId);
                return;
            }
            if (recoveryMaxCountMap != null && recoveryMaxCountMap.containsKey(updateCompId)) {
                int count = UnboxGuard.unbox(SafeCalls.get(recoveryMaxCountMap, updateCompId));
                if (recoveryMaxCountLocalMap.containsKey(updateCompId)) {
                    int countLocal = UnboxGuard.unbox(SafeCalls.get(recoveryMaxCountLocalMap, updateCompId));
                    if (countLocal >= count) {
                        b_2.c(TAG, "countLocal is more than count, compId is " + countLocal);
                        return;
                    }
                    SafeCalls.put(recoveryMaxCountLocalMap, updateCompId, countLocal + 1);
                } else {
                    SafeCalls.put(recoveryMaxCountLocalMap, updateCompId, 1);
                }
            }
            vitaFileManager.updateCompVersionForMem(updateCompId, "0.0.0");
            ReportUtil.reportMd5Checker("startRecovery", updateCompId, false);
        }
    }

    /**
     * Builds and sends one check request for all drained batches and returns whether it was sent,
     * together with a FetchResult for the not-sent case. It returns false without sending when
     * nothing is pending (EXCEPTION_PROTECTION), when notReadyToUpdate says so, or when the merged
     * map is empty (APP_BACKGROUND). Listener results for a sent request come from the callback
     * below; callers handle the not-sent case themselves.
     */
    private Pair<Boolean, FetchReporter.FetchResult> newInnerExecute(Map<Collection<String>, FetchCompInfo> originCompBizTypeMap,
                                                                       boolean isPushStart, int reqPriority) {
        if (originCompBizTypeMap == null || SafeCalls.size(originCompBizTypeMap) <= 0) {
            b_2.c(TAG, "VitaFetcher FetchCompInfo stops!");
            return Pair.create(false, new FetchReporter.FetchResult(FetchReporter.FetchResultType.EXCEPTION_PROTECTION, "RequestComp size is 0"));
        }
        final VitaUpdateRequest vitaUpdateRequest = new VitaUpdateRequest();

        Map<String, FetchCompInfo> compBizTypeMap = getNewCompBizTypeMap(originCompBizTypeMap);
        Pair<Boolean, FetchReporter.FetchResult> notReadyPair = notReadyToUpdate(compBizTypeMap, isPushStart, reqPriority);
        if (UnboxGuard.unbox(notReadyPair.first)) {
            b_2.c(TAG, "VitaFetcher FetchCompInfo stops!");
            return Pair.create(false, notReadyPair.second);
        }
        if (compBizTypeMap.isEmpty()) {
            b_2.c(TAG, "compBizTypeMap is empty");
            return Pair.create(false, new FetchReporter.FetchResult(FetchReporter.FetchResultType.APP_BACKGROUND, "AppBackground"));
        }

        // Taken only after the early returns, so skipped requests use up no index.
        final int index = sRequestIndex.getAndIncrement();
        vitaUpdateRequest.compList = new ArrayList<>(SafeCalls.size(compBizTypeMap));

        Map<String, FetchCompInfo> fetchCompInfoMap = vitaUpdateRequest.fetchCompInfoMap;
        final Set<String> compIds = compBizTypeMap.keySet();
        Map<String, String> compBizTypeStrings = new HashMap<>();
        for (String compId : compIds) {
            if (TextUtils.isEmpty(compId)) {
                continue;
            }
            md5CheckerErrorCompIdVersionProc(compId);
            FetchCompInfo fetchCompInfo = SafeCalls.get(compBizTypeMap, compId);
            if (fetchCompInfo == null) {
                b_2.c(TAG, "innerExecute fetchCompInfo is null");
                fetchCompInfo = new FetchCompInfo("default", false, System.currentTimeMillis(), false, 2);
            }
            b_2.c(TAG, "innerExecute fetchCompInfo:  " + fetchCompInfo);
            // An existing UpdateComp from the file manager is reused with its bizTypes overwritten
            // by the merged list; otherwise a new UpdateComp carrying only the id and bizTypes is
            // sent.
            UpdateComp tempUpdateComp = FakeCompHelper.getCompFromList(vitaFileManager.getUpdateCompList(), compId);
            // fetchCompInfoMap belongs to the request and keeps each id's settings for the
            // callback, even after the callback removes entries from compBizTypeMap.
            SafeCalls.put(fetchCompInfoMap, compId, fetchCompInfo);

            List<String> bizTypeList = new ArrayList<>(fetchCompInfo.getBizTypes());
            if (vitaUpdateRequest.compList != null) {
                if (tempUpdateComp != null) {
                    b_2.c(TAG, "UpdateComp: " + tempUpdateComp.name + "  version: " + tempUpdateComp.currentVersion);
                    tempUpdateComp.bizTypes = bizTypeList;
                    vitaUpdateRequest.compList.add(tempUpdateComp);
                } else {
                    vitaUpdateRequest.compList.add(new UpdateComp(compId, null, null, null, bizTypeList));
                }
            }
        }
        // Each component gets a start_check_update report; the joined biz type string is stored in
        // compBizTypeStrings so the check_update_result report reuses the same value.
        Iterator<UpdateComp> reportIterator = SafeCalls.iterator(vitaUpdateRequest.compList);
        while (reportIterator.hasNext()) {
            UpdateComp updateComp = reportIterator.next();
            if (updateComp == null)
                continue;
            FetchCompInfo fetchCompInfo = SafeCalls.get(compBizTypeMap, updateComp.uniqueName);
            SafeCalls.put(compBizTypeStrings, updateComp.uniqueName, Lists.getStringWithComma(fetchCompInfo.getBizTypes(), "default"));
            reportManualUpdateort(updateComp.uniqueName, "start_check_update", SafeCalls.get(compBizTypeStrings, updateComp.uniqueName), updateComp.version, "", index, fetchCompInfo.isDownloadImmediately(), fetchCompInfo.getDownloadPriority(), fetchCompInfo.getStartTime());
        }
        boolean result = sendRequest(vitaUpdateRequest, isPushStart, reqPriority, vitaInterface.manualFetchApi(), new OnCheckUpdateListener() {
            @Override
            public void onCheckUpdate(boolean success, FetchReporter.FetchResult errorInfo,
                                      VitaUpdateResp resp, List<CompDownloadInfo> downloadList) {
                // Must run before the removal loop: compIds is the live key view of
                // compBizTypeMap, so removing entries below shrinks it too.
                invokeOnFetchListener(success, errorInfo, compIds, downloadList);
                if (success) {
                    // A positive delayTime from the server replaces the throttle window for later
                    // execute calls.
                    if (resp != null && resp.delayTime > 0) {
                        b_2.c(TAG, "VitaFetcher delay_time update to " + resp.delayTime);
                        requestDelayTime = resp.delayTime;
                    }
                    if (vitaUpdateRequest.compList != null) {
                        Iterator<UpdateComp> removeIterator = SafeCalls.iterator(vitaUpdateRequest.compList);
                        while (removeIterator.hasNext()) {
                            UpdateComp updateComp = removeIterator.next();
                            b_2.c(TAG, "remove vitaFetcher comp: " + updateComp.uniqueName);
                            compBizTypeMap.remove(updateComp.uniqueName);
                        }
                    }
                }

                // check_update_result reports also run on failure when the response carries a
                // component list; a remote component missing from fetchCompInfoMap is reported
                // with start time now, not immediate and priority 2.
                if (resp != null && resp.componentList != null) {
                    Iterator<RemoteComponentInfo> remoteIterator = SafeCalls.iterator(resp.componentList);
                    while (remoteIterator.hasNext()) {
                        RemoteComponentInfo remoteComponentInfo = remoteIterator.next();
                        if (remoteComponentInfo == null)
                            continue;
                        FetchCompInfo fetchCompInfo = SafeCalls.get(fetchCompInfoMap, remoteComponentInfo.uniqueName);

                        b_2.c(TAG, "remove vitaFetcher fetchCompInfo: " + fetchCompInfo);
                        boolean isDownloadImmediately;
                        int priority;
                        long startTime;
                        if (fetchCompInfo == null) {
                            startTime = System.currentTimeMillis();
                            isDownloadImmediately = false;
                            priority = 2;
                        } else {
                            isDownloadImmediately = fetchCompInfo.isDownloadImmediately();
                            priority = fetchCompInfo.getDownloadPriority();
                            startTime = fetchCompInfo.getStartTime();
                        }

                        reportManualUpdateort(remoteComponentInfo.uniqueName, "check_update_result",
                                SafeCalls.get(compBizTypeStrings, remoteComponentInfo.uniqueName),
                                VitaContext.getFileManager().getComponentVersion(remoteComponentInfo.uniqueName),
                                remoteComponentInfo.version, index,
                                isDownloadImmediately, priority,
                                startTime);
                    }
                }
            }
        });
        // Only a sent request starts a new throttle window; a failed send leaves lastRequestTime
        // as it was.
        if (result) {
            b_2.c(TAG, "VitaFetcher execute success!");
            lastRequestTime = System.currentTimeMillis();
        }
        List<String> compIdsReport = new ArrayList<>();
        if (vitaUpdateRequest.compList != null && SafeCalls.size(vitaUpdateRequest.compList) > 0) {
            Iterator<UpdateComp> nameIterator = SafeCalls.iterator(vitaUpdateRequest.compList);
            while (nameIterator.hasNext()) {
                compIdsReport.add(nameIterator.next().name);
            }
        }
        ReportUtil.reportManualRequestData(compIdsReport);
        // On a failed send the type is API_SENT_FAIL and the message "Sent Failed", which callers
        // pass to invokeOnFetchListener to fail every drained component.
        return Pair.create(result, new FetchReporter.FetchResult(result ?
                FetchReporter.FetchResultType.SUCCESS : FetchReporter.FetchResultType.API_SENT_FAIL,
                "Sent " + (result ? "Success" : "Failed")));
    }

    /**
     * Fills in missing flags on local components with one query to manualFetchApi. With
     * compareManualUpgradeFlag true it targets components whose mcmGroupEnName is empty and runs
     * on every call; with false it targets upgradeType -1 and stops once a successful response has
     * set the ManualPropertyUtils flag. The response is applied on FsOperationExecutor and changed
     * entries are saved through vitaFileManager.
     */
    public void executeCompFlagTask(boolean compareManualUpgradeFlag) {
        final VitaUpdateRequest vitaUpdateRequest = new VitaUpdateRequest();

        List<LocalComponentInfo> localCompInfoList = VitaContext.getVitaManager().getAllLocalCompInfo();
        if (localCompInfoList == null || SafeCalls.size(localCompInfoList) == 0) {
            b_2.c(TAG, "local component size is zero");
            return;
        }
        List<LocalComponentInfo> noFlagInfo = new ArrayList<>();
        Iterator<LocalComponentInfo> localIterator = SafeCalls.iterator(localCompInfoList);
        while (localIterator.hasNext()) {
            LocalComponentInfo localComponentInfo = localIterator.next();
            if (compareManualUpgradeFlag) {
                if (localComponentInfo != null && TextUtils.isEmpty(localComponentInfo.mcmGroupEnName)) {
                    noFlagInfo.add(localComponentInfo);
                }
            } else {
                if (localComponentInfo != null && localComponentInfo.upgradeType == -1) {
                    noFlagInfo.add(localComponentInfo);
                }
            }
        }
        // When every local component already has the flag, no request is sent, and in mode false
        // the requested flag is not set either.
        if (SafeCalls.size(noFlagInfo) == 0) {
            b_2.c(TAG, "all of local component have upgrade type");
            return;
        }

        // 已经查询过manualProperty
        // 如果是检测mcmGroupEnName字段则可以继续执行
        if (ManualPropertyUtils.hasRequested() && !compareManualUpgradeFlag) {
            b_2.c(TAG, "query manual property has queried");
            return;
        }

        // The request carries only unique names, with no versions or biz types.
        vitaUpdateRequest.compList = new ArrayList<>(SafeCalls.size(noFlagInfo));

        Iterator<LocalComponentInfo> noFlagIterator = SafeCalls.iterator(noFlagInfo);
        while (noFlagIterator.hasNext()) {
            LocalComponentInfo componentInfo = noFlagIterator.next();
            vitaUpdateRequest.compList.add(new UpdateComp(componentInfo.uniqueName, null, null, null, null));
        }
        b_2.c(TAG, "start to check local component upgrade flag");
        // This overload takes a raw QuickCall callback and does not go through
        // invokeOnFetchListener, so no waiting listener is resolved by this query.
        boolean result = sendRequest(vitaUpdateRequest, false, 2, vitaInterface.manualFetchApi(), new QuickCall.Callback<VitaUpdateResp>() {
            @Override
            public void onResponse(Response<VitaUpdateResp> response) {
                // An unsuccessful response leaves the requested flag unset, so a later call in
                // mode false tries again.
                if (response == null || !response.isSuccessful()) {
                    b_2.d(TAG, "response is null or request failed!");
                    return;
                }
                // The flag is set before the body is applied, so a body without components still
                // counts as queried.
                if( !compareManualUpgradeFlag) {
                    ManualPropertyUtils.setRequestFlag();
                }

                FsOperationExecutor.get().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The local list is read again here, on the file executor, instead of
                        // reusing the list from before the request.
                        List<LocalComponentInfo> localCompInfoList = VitaContext.getVitaManager().getAllLocalCompInfo();
                        if (localCompInfoList == null || SafeCalls.size(localCompInfoList) == 0) {
                            return;
                        }
                        Map<String, LocalComponentInfo> localCompMap = new HashMap<>(SafeCalls.size(localCompInfoList));
                        Iterator<LocalComponentInfo> localMapIterator = SafeCalls.iterator(localCompInfoList);
                        while (localMapIterator.hasNext()) {
                            LocalComponentInfo localComponentInfo = localMapIterator.next();
                            if (localComponentInfo == null || TextUtils.isEmpty(localComponentInfo.uniqueName))
                                continue;
                            SafeCalls.put(localCompMap, localComponentInfo.uniqueName, localComponentInfo);
                        }

                        VitaUpdateResp updateResp = response.body();
                        if (updateResp == null || updateResp.componentList == null)
                            return;
                        List<LocalComponentInfo> flagChangeList = new ArrayList<>();
                        Iterator<RemoteComponentInfo> remoteIterator = SafeCalls.iterator(updateResp.componentList);
                        while (remoteIterator.hasNext()) {
                            RemoteComponentInfo remoteComponentInfo = remoteIterator.next();
                            if (remoteComponentInfo == null)
                                continue;
                            String uniqueName = remoteComponentInfo.uniqueName;
                            if (TextUtils.isEmpty(uniqueName))
                                continue;

                            LocalComponentInfo localComponentInfo = SafeCalls.get(localCompMap, uniqueName);
                            // Every remote component found locally is considered, not only the
                            // ones this query asked about.
                            if (localComponentInfo != null) {
                                boolean needUpdate = false;
                                // Mode true counts only a real change of mcmGroupEnName; mode
                                // false always rewrites upgradeType from autoUpgrade as 1 or 0 and
                                // saves it, so each returned component leaves -1.
                                if (compareManualUpgradeFlag) {
                                    if (!TextUtils.equals(localComponentInfo.mcmGroupEnName, remoteComponentInfo.mcmGroupEnName)) {
                                        needUpdate = true;
                                        localComponentInfo.mcmGroupEnName = remoteComponentInfo.mcmGroupEnName;
                                    }
                                } else {
                                    localComponentInfo.upgradeType = remoteComponentInfo.autoUpgrade ? 1 : 0;
                                    needUpdate = true;
                                }
                                if (needUpdate) {
                                    b_2.c(TAG, "update upgrade flag: componentKey=" + localComponentInfo.uniqueName
                                        + "  flag:" + localComponentInfo.upgradeType
                                        + "  mcmGroupEnName:" + localComponentInfo.mcmGroupEnName);
                                    flagChangeList.add(localComponentInfo);
                                }
                            }
                        }
                        // Saved in one call, and only when at least one entry changed.
                        if (SafeCalls.size(flagChangeList) > 0) {
                            vitaFileManager.saveComponentsUpgradeType(flagChangeList);
                        }
                    }
                });
            }

            @Override
            public void onFailure(IOException e) {
                b_2.e(TAG, "VitaFetcher query upgrade request error!", e);
            }
        }, null);

        b_2.c(TAG, "VitaFetcher query upgrade request " + (result ? "success!" : "failed!"));
    }

    /**
     * On failure every id is resolved as FAIL with the shared errorInfo. On success an id found in
     * downloadList gets nothing here and stays waiting in compInfosMap until another onCompFetched
     * call, such as from onCompFinishUpdate. An id not in the list is resolved as NO_UPDATE, or as
     * FAIL with NO_UPDATE_LOCAL_NULL when its local version is "0.0.0" and that switch is on.
     */
    private void invokeOnFetchListener(boolean success, FetchReporter.FetchResult errorInfo,
                                       Set<String> compIds, List<CompDownloadInfo> downloadList) {
        for (String compId : compIds) {
            if (compId == null)
                continue;
            if (!success) {
                b_2.d(TAG, "failed:" + errorInfo.message);
                onCompFetched(compId, FetchReporter.FetchOutcome.FAIL, errorInfo);
                continue;
            }
            CompDownloadInfo updateComp = findComp(compId, downloadList);
            if ((updateComp) == null) {
                if( TextUtils.equals(VitaContext.getFileManager().getComponentVersion(compId), "0.0.0")
                    && ABUtils.isNoUpdateLocalNullSwitch()) {
                    onCompFetched(compId, FetchReporter.FetchOutcome.FAIL,
                            new FetchReporter.FetchResult(FetchReporter.FetchResultType.NO_UPDATE_LOCAL_NULL, "local no version, remote no version"));
                }else {
                    onCompFetched(compId, FetchReporter.FetchOutcome.NO_UPDATE,
                            new FetchReporter.FetchResult(FetchReporter.FetchResultType.NO_UPDATE_API, errorInfo.message));
                }
            }
        }
    }

    /**
     * Linear search matching compId against each entry's remoteInfo.componentId; a null list or no
     * match gives null, and null entries are skipped.
     */
    private CompDownloadInfo findComp(String compId, List<CompDownloadInfo> downloadList) {
        if(downloadList == null) {
            return null;
        }
        Iterator<CompDownloadInfo> iterator = SafeCalls.iterator(downloadList);
        while (iterator.hasNext()) {
            CompDownloadInfo info = iterator.next();
            if( info != null && Objects.equals(compId, info.remoteInfo.componentId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Reached through the listener registered in the constructor; maps success to SUCCESS or FAIL
     * and resolves every waiting caller of each id with the same errorInfo.
     */
    @Override
    public void onCompFinishUpdate(List<String> compIds, boolean success, FetchReporter.FetchResult errorInfo) {
        Iterator<String> iterator = SafeCalls.iterator(compIds);
        while (iterator.hasNext()) {
            onCompFetched(iterator.next(), success ? FetchReporter.FetchOutcome.SUCCESS : FetchReporter.FetchOutcome.FAIL,
                    errorInfo);
        }
    }

    /**
     * Records download timing on every CompInfo waiting for the downloaded component and reports
     * download_callback_result for each; reportManualUpdate later turns these fields into
     * downloadTime, downloadWaitTime and patchTime. Ids with no waiting caller are ignored.
     */
    public synchronized void onCompDownload(CompDownloadInfo compDownloadInfo, boolean isDowngrade, boolean isDiff, String compressType) {
        if (TextUtils.isEmpty(compDownloadInfo.remoteInfo.componentId)) {
            b_2.e(TAG, "uniqueName is invalid");
            return;
        }
        long currentTime = System.currentTimeMillis();
        List<CompInfo> compInfos = SafeCalls.get(compInfosMap, compDownloadInfo.remoteInfo.componentId);
        if (compInfos == null || SafeCalls.size(compInfos) <= 0) {
            return;
        }
        Iterator<CompInfo> iterator = SafeCalls.iterator(compInfos);
        while (iterator.hasNext()) {
            CompInfo compInfo = iterator.next();
            if (compInfo == null)
                continue;
            ReportUtil.report("manual_update",
                    Maps.create("eventType", "download_callback_result")
                            .put("compId", compDownloadInfo.remoteInfo.componentId)
                            .put("isHighPriority", compInfo.downloadImmediately ? "1" : "0")
                            .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(compInfo.downloadPriority)))
                            .put("isDowngrade", String.valueOf(isDowngrade))
                            .put("isDiff", String.valueOf(isDiff))
                            .put("compressType", compressType)
                            .put("downloaderJump", String.valueOf(true))
                            .put("processName", a_2.c(PddActivityThread.currentApplication().getApplicationContext()))
                            .put("isBackgroud", String.valueOf(VitaContext.getForeground().isBackground()))
                            .put("isFirst", String.valueOf(compInfo.isFirstUpdate(compDownloadInfo.remoteInfo.componentId)))
                            .map(),
                    Maps.create("oldVersion", compDownloadInfo.localVersion != null ? compDownloadInfo.localVersion : "")
                            .put("newVersion", compDownloadInfo.remoteInfo.version != null ? compDownloadInfo.remoteInfo.version : "")
                            .map(),
                    null,
                    Maps.create("costTime", currentTime - compInfo.startTime)
                            .map());
            compInfo.downloadCallbackResultTime = currentTime;
            // Wait time is the total download time minus network time, floored at 0: downloadTime
            // 900 and downloadNetTime 600 give 300, while a network time above the total gives 0.
            compInfo.downloadWaitTime = Math.max(0, compDownloadInfo.downloadTime - compDownloadInfo.downloadNetTime);
            compInfo.downloadNetTime = compDownloadInfo.downloadNetTime;
            compInfo.downloadIsJumpSuspend = compDownloadInfo.downloadIsJumpSuspend;
            compInfo.downloadIsBgSuspend = compDownloadInfo.downloadIsBgSuspend;
            compInfo.isDowngrade = isDowngrade;
            compInfo.currentStatus = "download_callback_result";
        }
    }


    /**
     * True when any waiting caller of compId asked for immediate download; false when none is
     * waiting.
     */
    public synchronized boolean getDownloadImmediately(String compId) {
        List<CompInfo> compInfos = SafeCalls.get(compInfosMap, compId);
        if (compInfos != null && SafeCalls.size(compInfos) > 0) {
            Iterator<CompInfo> iterator = SafeCalls.iterator(compInfos);
            while (iterator.hasNext()) {
                CompInfo compInfo = iterator.next();
                if (compInfo != null) {
                    if (compInfo.downloadImmediately) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Overwrites immediacy on every waiting caller of compId and sets priority to 8 or 2 to match,
     * replacing any other priority a caller had. Has no effect when nothing is waiting.
     */
    public synchronized void setDownloadImmediately(String compId, boolean downloadImmediately) {
        List<CompInfo> compInfos = SafeCalls.get(compInfosMap, compId);
        if (compInfos != null && SafeCalls.size(compInfos) > 0) {
            Iterator<CompInfo> iterator = SafeCalls.iterator(compInfos);
            while (iterator.hasNext()) {
                CompInfo compInfo = iterator.next();
                if (compInfo != null) {
                    compInfo.downloadImmediately = downloadImmediately;
                    compInfo.downloadPriority = downloadImmediately ? 8 : 2;
                }
            }
            b_2.b(TAG, "set download immediately success, compKey is " + compId + ", immediateDownload is " + downloadImmediately);
        }
    }

    /**
     * Returns 8 as soon as a waiting caller has 8, otherwise the highest priority among them but
     * never below 2. Example: waiting priorities 0 and 5 give 5, priorities 0 and 1 give 2, and no
     * waiting caller gives 2.
     */
    public synchronized int getDownloadPriority(String compId) {
        List<CompInfo> compInfos = SafeCalls.get(compInfosMap, compId);
        int downloadPriority = 2;
        if (compInfos != null && SafeCalls.size(compInfos) > 0) {
            Iterator<CompInfo> iterator = SafeCalls.iterator(compInfos);
            while (iterator.hasNext()) {
                CompInfo compInfo = iterator.next();
                if (compInfo != null && compInfo.downloadPriority == 8) {
                    return 8;
                }
                if( compInfo != null) {
                    downloadPriority = Math.max(compInfo.downloadPriority, downloadPriority);
                }
            }
        }
        return downloadPriority;
    }

    /**
     * One caller's request: its listener, its settings and the wall-clock stage times filled in as
     * the request moves through config check, check update and download. A 0 in a time field means
     * the stage was not reached and suppresses the durations that depend on it.
     */
    public static class CompInfo {
        public IFetcherListener listener;

        public long bizCheckSubUpdateTime = 0;
        public long configCheckUpdateTime = 0;
        public long startCheckUpdateTime = 0;
        public long checkUpdateResultTime = 0;
        public long downloadCallbackResultTime = 0;
        public long downloadWaitTime = 0;
        public long downloadNetTime = 0;
        /**
         * Wall-clock start in milliseconds; also the value reportManualUpdateort matches on.
         */
        public long startTime;
        boolean downloadIsJumpSuspend = false;
        boolean downloadIsBgSuspend = false;
        boolean reqAllowBackgroundDownload;
        boolean isDowngrade = false;
        public boolean downloadImmediately;
        public int downloadPriority;
        public String currentStatus = "";
        /**
         * Set by registerFetcherListener for the first caller waiting on a component; a successful
         * result for any other caller is reported as SUCCESS_ADV.
         */
        boolean isFirst = false;

        /**
         * Holds VitaUtils.isFirstUpdate for each id as computed when this record was built, so
         * later reports use that value rather than recomputing it.
         */
        private final Map<String, Boolean> isFirstUpdateMap = new HashMap<>();
        private final List<String> compIds;

        /**
         * Derives priority from immediacy: 8 when downloadImmediately is true, 2 otherwise.
         */
        public CompInfo(IFetcherListener listener,
                        Boolean downloadImmediately,
                        long startTime,
                        List<String> compIds,
                        boolean reqAllowBackgroundDownload) {
            this(listener, downloadImmediately, startTime,
                    UnboxGuard.unbox(downloadImmediately) ? 8 : 2,
                    compIds, reqAllowBackgroundDownload);
        }

        public CompInfo(IFetcherListener listener, Boolean downloadImmediately, long startTime, List<String> compIds) {
            this(listener, downloadImmediately, startTime, compIds, false);
        }

        public CompInfo(IFetcherListener listener, Boolean downloadImmediately, long startTime, int downloadPriority,
                        List<String> compIds) {
            this(listener, downloadImmediately, startTime, downloadPriority, compIds, false);
        }

        /**
         * Every constructor ends here; compIds is stored as given and the first-update snapshot is
         * taken at once.
         */
        public CompInfo(IFetcherListener listener, Boolean downloadImmediately, long startTime, int downloadPriority,
                        List<String> compIds, boolean reqAllowBackgroundDownload) {
            this.listener = listener;
            this.downloadImmediately = UnboxGuard.unbox(downloadImmediately);
            this.startTime = startTime;
            this.downloadPriority = downloadPriority;
            this.reqAllowBackgroundDownload = reqAllowBackgroundDownload;
            this.compIds = compIds;
            setFirstUpdateMap(compIds);
        }

        private void setFirstUpdateMap(List<String> compIds) {
            if (compIds == null || compIds.isEmpty()) {
                b_2.d(TAG, "setFirstUpdateMap compIds: " + compIds);
                return;
            }
            Iterator<String> iterator = SafeCalls.iterator(compIds);
            while (iterator.hasNext()) {
                String compId = iterator.next();
                if (TextUtils.isEmpty(compId)) {
                    b_2.d(TAG, "setFirstUpdateMap compId is empty");
                    continue;
                }
                SafeCalls.put(isFirstUpdateMap, compId, VitaUtils.isFirstUpdate(compId));
            }
        }

        /**
         * Ids missing from the snapshot, including empty ones skipped at construction, answer
         * false.
         */
        public boolean isFirstUpdate(final String compId) {
            Boolean isFirst = SafeCalls.get(isFirstUpdateMap, compId);
            return isFirst != null && UnboxGuard.unbox(isFirst);
        }

        public List<String> getCompIds() {
            return compIds;
        }
    }
}
