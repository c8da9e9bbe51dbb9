/*
 * Tracks which locally installed components, and which files inside them, are accessed during a
 * process run, and reports usage statistics on the next run. Each access is handled on an io
 * thread by updateVisitData. On its first call that method reports the records saved by an earlier
 * run, then rebuilds fresh all-unvisited records for every local component and marks the accessed
 * component and file. The report pass also updates two persisted histories: visit counts per cold
 * start, and daily used/unused windows. It also sends a once-a-day dump of the used-component
 * flags. State is shared through three lazily opened key-value stores plus in-memory maps. When a
 * component is upgraded, the file-store listener deletes its record.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDailyUsageStatisticsInfo;
import com.valdanor.pinduoduo.arch.vita.model.CompResourceVisitInfo;
import com.valdanor.pinduoduo.arch.vita.model.CompResourceVisitStatisticsInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Creating it registers the upgrade listener, so the first getInstance
 * call also hooks into the file store.
 */
public class CompResourceVisitHelper {

    /**
     * In-memory visit records keyed by component unique name. Only initCompResourceInfo fills it,
     * updateVisitData marks entries in it, and updateCompId drops entries. It is a concurrent map
     * because io tasks and the shared handler both touch it.
     */
    private final Map<String /* compId */, CompResourceVisitInfo> compVisitInfos = new ConcurrentHashMap<>();
    /**
     * Stays null until calcVisitStatistics first loads it. Once it is non-null, later calls skip
     * the whole computation, so the statistics are updated at most once per instance.
     */
    private Map<String /* compId */, CompResourceVisitStatisticsInfo> visitStatistics;
    /**
     * Loaded by calcDailyUsage under the same null-means-not-done rule. getColdCountAndDays reads
     * it, so that method sees nothing until the daily pass has run.
     */
    private Map<String /* compId */, CompDailyUsageStatisticsInfo> dailyUsageStatistics;
    /**
     * Set only at the very end of a successful initCompResourceInfo. An early return leaves it
     * false, so the rebuild is tried again on the next call.
     */
    private boolean compResourceInitialized;
    private static volatile CompResourceVisitHelper instance;
    /**
     * Holds "comp_visit_statistics", "comp_daily_usage_statistics" and the one-time reset marker
     * used by calcVisitStatistics.
     */
    private ExtendedPreferences visitMmkv;
    /**
     * Set on the first reportCompVisitRatio call, before any check. This makes the report pass
     * one-shot per instance even when that first call bails out.
     */
    private boolean visitHelperStarted;
    /**
     * Maps component keys to a used flag. updateUsedCompId writes it, and reportCompUsedData
     * drains it.
     */
    private ExtendedPreferences usedMmkv;

    /**
     * Holds one JSON CompResourceVisitInfo per component key, plus the boolean "comp_visit_flag"
     * that marks a rebuild in progress.
     */
    private ExtendedPreferences visitRatioMmkv;

    private final LocalComponentManager.ComponentListener componentListener = new LocalComponentManager.ComponentListener() {
        @Override
        public void onCompAdd(LocalComponentInfo componentInfo, boolean isUpgrade) {
            // The removal runs on the shared handler rather than on the thread that delivered the
            // callback.
            HandlerBuilder.shareHandler(ThreadBiz.BS).post("CompResourceVisitHelper#updateCompId", () -> updateCompIfNeed(isUpgrade, componentInfo));
        }

        private void updateCompIfNeed(boolean isUpgrade, LocalComponentInfo componentInfo) {
            // A plain install keeps any existing record. Only an upgrade discards it, because the
            // stored file list would describe the old version.
            if (isUpgrade) {
                updateCompId(componentInfo.uniqueName);
            }
        }
    };

    /**
     * Subscribes to component add events for the lifetime of the singleton.
     */
    private CompResourceVisitHelper() {

        VitaContext.getModuleProvider().getFileStore().registerListener(componentListener);

    }

    /**
     * Double-checked locking. Because the field is volatile, a thread never sees a partly built
     * instance.
     */
    public static CompResourceVisitHelper getInstance() {
        if (instance == null) {
            synchronized (CompResourceVisitHelper.class) {
                if (instance == null) {
                    instance = new CompResourceVisitHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the store on first use. The getters for all three stores and getInstance share the
     * class lock, and the null check is repeated inside the lock so only one store is ever
     * created.
     */
    private ExtendedPreferences getVisitMmkv() {
        if (visitMmkv != null) {
            return visitMmkv;
        }
        synchronized (CompResourceVisitHelper.class) {
            if (visitMmkv == null) {
                visitMmkv = VitaContext.getDelegate().createFetcher("comp_resource_visit", true, null);
                Logger.i(TAG, "on init mmkv: %s， isTitan: %s", "comp_resource_visit", ProcessUtil.isTitanProcess());
            }
            return visitMmkv;
        }
    }

    private ExtendedPreferences getVisitRatioMmkv() {
        if (visitRatioMmkv != null) {
            return visitRatioMmkv;
        }
        synchronized (CompResourceVisitHelper.class) {
            if (visitRatioMmkv == null) {
                visitRatioMmkv = VitaContext.getDelegate().createFetcher("comp_resource_visit_ratio", true, null);
                Logger.i(TAG, "on init mmkv: %s, isTitan: %s", "comp_resource_visit_ratio", ProcessUtil.isTitanProcess());
            }
            return visitRatioMmkv;
        }
    }

    private ExtendedPreferences getUsedMmkv() {
        if (usedMmkv != null) {
            return usedMmkv;
        }
        synchronized (CompResourceVisitHelper.class) {
            if (usedMmkv == null) {
                usedMmkv = VitaContext.getDelegate().createFetcher("comp_resource_used", true, null);
                Logger.i(TAG, "on init mmkv: %s， isTitan: %s", "comp_resource_used", ProcessUtil.isTitanProcess());
            }
            return usedMmkv;
        }
    }


    private static final String TAG = "Vita.CompResourceVisitHelper";

    /**
     * The switch is checked on the caller's thread. When it is off, nothing is queued at all.
     */
    public void updateVisitDataAsync(final String url, final String resourcePath) {
        if (!ABUtils.isCompVisitStatisticsOpen()) {
            Logger.d(TAG, "updateVisitData switch is not open");
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompResourceVisitHelper#updateVisitData", () -> updateVisitData(url, resourcePath));
    }

    /**
     * The order matters. The report must read the stored records before initCompResourceInfo
     * clears the ratio store and rewrites every record as unvisited.
     */
    private void updateVisitData(final String url, final String resourcePath) {
        reportCompVisitRatio();
        // Records are built only in the main process. Elsewhere compVisitInfos stays empty, so the
        // lookup below returns null and the method exits.
        if (VitaUtils.isMainProcess()) {
            initCompResourceInfo();
        }
        List<String> compIds = CompIndexHelper.getInstance().findRealNameByCompId(url, resourcePath);
        // The access is counted only when the url and path resolve to exactly one component. No
        // match, or an ambiguous match, is logged and dropped.
        if (compIds == null || NullSafeOps.listSize(compIds) != 1) {
            Logger.w(TAG, "updateVisitData compIds: %s", compIds);
            return;
        }
        String compId = NullSafeOps.listGet(compIds, 0);
        CompResourceVisitInfo compResourceVisitInfo = NullSafeOps.mapGet(compVisitInfos, compId);
        if (compResourceVisitInfo == null) {
            Logger.w(TAG, "updateVisitData compResourceVisitInfo is null");
            return;
        }
        // The component is marked visited even when resourcePath is null or names a file that is
        // not in the map.
        compResourceVisitInfo.setVisited(true);
        Map<String /* resPath*/, Boolean /* isVisited */> subResMap = compResourceVisitInfo.getResourceVisitInfo();
        if (resourcePath != null) {
            // The leading separator is stripped before the lookup, so the key format matches the
            // paths stored at init.
            String temp = VitaUtils.removeLeadingSeparator(resourcePath);
            // 只标记已记录但尚未访问的资源
            if (subResMap != null && NullSafeOps.mapGet(subResMap, temp) != null && !UnboxGuard.unbox(NullSafeOps.mapGet(subResMap, temp))) {
                NullSafeOps.mapPut(subResMap, temp, true);
            }
        }

        try {
            // The whole record is rewritten after every access, so the next run's report sees the
            // latest state. If serialising fails, the empty string is stored, and
            // reportCompVisitRatio skips it as an empty value.
            getVisitRatioMmkv().putString(compId, toJsonSafely(compResourceVisitInfo)).commit();
        } catch (Exception e) {
            Logger.e(TAG, "updateVisitData exception", e);
        }
    }

    /**
     * Returns "" for a null record or a failed serialisation instead of throwing, so callers can
     * always store the result.
     */
    private String toJsonSafely(CompResourceVisitInfo compResourceVisitInfo) {
        if (compResourceVisitInfo == null) {
            return "";
        }
        String visitInfoStr = "";
        try {
            visitInfoStr = GsonUtil2.toJson(compResourceVisitInfo);
        } catch (Exception e) {
            Logger.e(TAG, "safeToJson exception", e);
        }
        return visitInfoStr;
    }


    /**
     * 记录被使用的组件
     *
     * @param compIds 根据resourcePath找到的组件Id
     * @param compId  组件Id
     */
    public void updateUsedCompId(final List<String> compIds, final String compId) {
        // Gated by the index switch on the caller's thread. The store writes happen on an io
        // thread.
        if (!ABUtils.isOpenCreateCompIndex()) return;
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompResourceVisitHelper#updateUsedCompId", new Runnable() {
            @Override
            public void run() {
                // Nothing is recorded when compId is null or when the path resolved to two or more
                // components.
                if (compId == null || (compIds != null && NullSafeOps.listSize(compIds) > 1))
                    return;
                try {
                    // With exactly one match, that match is stored as true. Otherwise compId is
                    // stored as false, but only if it has no entry yet, so a true flag is never
                    // overwritten. Example: first ["a"] then null with "a" leaves a=true.
                    if (compIds != null && compIds.size() == 1) {
                        getUsedMmkv().putBoolean(compIds.get(0), true).commit();
                    } else if (!getUsedMmkv().contains(compId)) {
                        getUsedMmkv().putBoolean(compId, false).commit();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "updateVisitCompId exception", e);
                }
            }
        });
    }

    /**
     * After this, the component has no record for the rest of the instance, because
     * initCompResourceInfo does not run twice. Later accesses to it then return early in
     * updateVisitData.
     */
    public void updateCompId(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }
        Logger.i(TAG, "updateCompId compId : %s", compId);
        compVisitInfos.remove(compId);
        getVisitRatioMmkv().remove(compId).commit();
    }

    /**
     * Reports at most once per 24 hours (86400000 ms) across runs, using a timestamp in the file
     * manager's kv store.
     */
    private void reportCompUsedData() {
        if (!ABUtils.isOpenCreateCompIndex()) return;
        // Defaults to 0 when no timestamp exists, so the first check ever always reports.
        long lastReportTime = VitaContext.getFileManager().getKvStore().getLong("comp_used_report_time", 0);
        boolean shouldReport = System.currentTimeMillis() - lastReportTime > 86400000L;
        Logger.d(TAG, "shouldReport is %b", shouldReport);


        if (!shouldReport) return;

        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompResourceVisitHelper#reportCompUsedData", new Runnable() {
            @Override
            public void run() {
                String[] allKeys = getUsedMmkv().getAllKeys();
                if (allKeys == null || allKeys.length <= 0) {
                    Logger.w(TAG, "reportCompUsedData compVisitAllKeys is empty");
                    return;
                }
                // One summary event is sent first, then one "usedComp" event for each non-empty
                // key.
                HashMap<String, String> ratioMonitor = new HashMap<>();
                NullSafeOps.mapPut(ratioMonitor, "eventType", "reportConversionRate");
                Logger.i(TAG, "reportCompVisitRatio ratio: %s", ratioMonitor);
                ReportUtil.reportData("compUsed", ratioMonitor, null, null, null);

                for (String key : allKeys) {
                    if (TextUtils.isEmpty(key)) {
                        Logger.w(TAG, "reportCompVisitRatio key is empty");
                        continue;
                    }

                    // exist reflects the stored used flag of the key.
                    boolean exist = getUsedMmkv().getBoolean(key, false);

                    HashMap<String, String> ratioMonitor1 = new HashMap<>();
                    NullSafeOps.mapPut(ratioMonitor1, "eventType", "usedComp");
                    NullSafeOps.mapPut(ratioMonitor1, "compId", CompIdUtils.getCompId(key));
                    NullSafeOps.mapPut(ratioMonitor1, "exist", Boolean.toString(exist));

                    Logger.i(TAG, "reportCompVisitRatio ratio: %s", ratioMonitor1);
                    ReportUtil.reportData("compUsed", ratioMonitor1, null, null, null);
                }

                // The store is cleared and the timestamp saved only after every key is reported.
                // An exception earlier in the task leaves both unchanged.
                getUsedMmkv().clear().commit();
                VitaContext.getFileManager().getKvStore().putLong("comp_used_report_time", System.currentTimeMillis());
            }
        });
    }


    /**
     * Synchronized and one-shot. Only the first call per instance does anything.
     */
    private synchronized void reportCompVisitRatio() {
        if (visitHelperStarted) {
            return;
        }

        // The flag is set before the background and process checks. If the first call happens in
        // the background or in a non-main process, this instance never reports.
        visitHelperStarted = true;

        // An empty app state is treated as background.
        if (VitaContext.getModuleProvider().getAppState().isEmpty()) {
            Logger.i(TAG, "app is in background, don't report");
            return;
        }

        if (!VitaUtils.isMainProcess()) {
            Logger.i(TAG, "Non-main process does not report");
            return;
        }

        // These keys were written by an earlier run, because updateVisitData calls this method
        // before initCompResourceInfo rewrites the store.
        String[] compVisitAllKeys = getVisitRatioMmkv().getAllKeys();
        if (compVisitAllKeys == null || compVisitAllKeys.length <= 0) {
            Logger.w(TAG, "reportCompVisitRatio compVisitAllKeys is empty");
            return;
        }

        // A true flag means a rebuild started but never reached the point where it clears the
        // flag. The stored records may then be partial, so nothing is reported and no statistics
        // are updated.
        if (getVisitRatioMmkv().getBoolean("comp_visit_flag", false)) {
            Logger.w(TAG, "reportCompVisitRatio flag is true");
            return;
        }
        ConcurrentHashMap<String /* compId */, CompResourceVisitInfo> compVisitRatioMap = new ConcurrentHashMap<>();
        for (String key : compVisitAllKeys) {
            // The flag entry itself is not a component record and is skipped.
            if (TextUtils.isEmpty(key) || TextUtils.equals(key, "comp_visit_flag")) {
                Logger.w(TAG, "reportCompVisitRatio key is empty");
                continue;
            }
            String value = getVisitRatioMmkv().getRawString(key);
            if (TextUtils.isEmpty(value)) {
                Logger.w(TAG, "reportCompVisitRatio value is empty, key: %s", key);
                continue;
            }
            CompResourceVisitInfo compResourceVisitInfo = GsonUtil2.fromJsonClass(value, CompResourceVisitInfo.class);
            if (compResourceVisitInfo == null) {
                Logger.w(TAG, "reportCompVisitRatio compResourceVisitInfo is null");
                continue;
            }
            // Only records that parsed successfully feed the statistics passes below.
            NullSafeOps.mapPut(compVisitRatioMap, key, compResourceVisitInfo);

            HashMap<String, String> ratioMonitor = new HashMap<>();
            HashMap<String, String> extraMonitor = new HashMap<>();
            HashMap<String, Float> floatMonitor = new HashMap<>();
            HashMap<String, Long> longMonitor = new HashMap<>();
            NullSafeOps.mapPut(ratioMonitor, "type", "usedRate");
            NullSafeOps.mapPut(ratioMonitor, "compId", CompIdUtils.getCompId(key));
            NullSafeOps.mapPut(ratioMonitor, "isUsed", compResourceVisitInfo.isVisited() + "");
            NullSafeOps.mapPut(extraMonitor, "version", compResourceVisitInfo.getVersion());
            // Fills validRate into floatMonitor, which is sent with the event. If the record has
            // no files, the float map stays empty.
            calculateResourceVisit(key, compResourceVisitInfo.getResourceVisitInfo(), floatMonitor, longMonitor);

            Logger.i(TAG, "reportCompVisitRatio ratio: %s extraMap: %s floatMap: %s", ratioMonitor, extraMonitor, floatMonitor);
            ReportUtil.reportData("relativeAccessRate", ratioMonitor, extraMonitor, floatMonitor, null);
        }
        Logger.i(TAG, "reportCompVisitRatio compVisitAllKeys size: %d compVisitRatioMap size: %d", compVisitAllKeys.length, NullSafeOps.mapSize(compVisitRatioMap));
        // Visit statistics are computed first, then daily usage. The used-component dump is queued
        // last, on its own io task.
        calcVisitStatistics(compVisitRatioMap);
        calcDailyUsage(compVisitRatioMap);
        reportCompUsedData();
    }

    /**
     * Buckets a day count for reporting. For example, 0 to 15 pass through as digits, 20 becomes
     * ">15", 45 becomes ">30", and 100 becomes ">90".
     */
    private String getDaysRange(int days) {
        if (days <= 15) {
            return String.valueOf(days);
        } else if (days <= 30) {
            return ">15";
        } else if (days <= 60) {
            return ">30";
        } else if (days <= 90) {
            return ">60";
        } else {
            return ">90";
        }
    }

    /**
     * The body runs only while dailyUsageStatistics is null, so once per instance. Any failure,
     * including bad stored JSON, is logged and swallowed.
     */
    private synchronized void calcDailyUsage(Map<String, CompResourceVisitInfo> compVisitRatioMap) {
        if (!ABUtils.isCompDailyUsageReport()) {
            Logger.i(TAG, "daily usage is closed");
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            Logger.i(TAG, "not main process, it doesn't need to calc daily usage");
            return;
        }
        try {
            if (dailyUsageStatistics == null) {
                String content = getVisitMmkv().getRawString("comp_daily_usage_statistics");
                if (!TextUtils.isEmpty(content)) {
                    dailyUsageStatistics = GsonUtil2.fromJsonType(content, new TypeToken<Map<String, CompDailyUsageStatisticsInfo>>() {
                    }.getType());
                } else {
                    dailyUsageStatistics = new HashMap<>();
                }
                // Lookup of installed components by unique name. It is used both to prune stale
                // history and to skip non-local keys.
                List<LocalComponentInfo> localCompInfos = VitaContext.getFileManager().getLocalComponentList();
                Map<String, LocalComponentInfo> localCompMap = new HashMap<>();
                for (LocalComponentInfo localCompInfo : localCompInfos) {
                    if (localCompInfo == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(localCompInfo.uniqueName)) {
                        localCompMap.put(localCompInfo.uniqueName, localCompInfo);
                    }
                }
                List<String> missKeys = new ArrayList<>();
                // Keys are collected first and removed in a second loop, so the map is not changed
                // while it is being iterated.
                for (Map.Entry<String, CompDailyUsageStatisticsInfo> entry : dailyUsageStatistics.entrySet()) {
                    CompDailyUsageStatisticsInfo usageStatisticsInfo = entry.getValue();
                    String key = entry.getKey();
                    if (usageStatisticsInfo == null) {
                        continue;
                    }
                    if (!localCompMap.containsKey(key)) {
                        Logger.i(TAG, "local component is delete, remove statistics info: key=%s", key);
                        missKeys.add(key);
                    }
                }
                for (String key : missKeys) {
                    dailyUsageStatistics.remove(key);
                }
                long curTime = System.currentTimeMillis();
                for (Map.Entry<String, CompResourceVisitInfo> entry : compVisitRatioMap.entrySet()) {
                    String key = entry.getKey();
                    CompResourceVisitInfo resourceVisitInfo = entry.getValue();
                    if (TextUtils.isEmpty(key) || resourceVisitInfo == null) {
                        continue;
                    }
                    LocalComponentInfo localCompInfo = NullSafeOps.mapGet(localCompMap, key);
                    if (localCompInfo == null) {
                        // 非本地组件不统计
                        continue;
                    }
                    CompDailyUsageStatisticsInfo usageStatisticsInfo = NullSafeOps.mapGet(dailyUsageStatistics, key);
                    if (usageStatisticsInfo == null) {
                        Logger.i(TAG, "find a new component for statistics: key=%s", key);
                        usageStatisticsInfo = new CompDailyUsageStatisticsInfo();
                        dailyUsageStatistics.put(key, usageStatisticsInfo);
                    }
                    // The cold count grows by one on every report pass that includes the
                    // component, whether or not it was used.
                    usageStatisticsInfo.setColdCount(usageStatisticsInfo.getColdCount() + 1);
                    boolean used = resourceVisitInfo.isVisited();
                    // Used is sticky within the current window: one visited run keeps it true
                    // until the window rolls over.
                    if (used && !usageStatisticsInfo.isUsed()) {
                        usageStatisticsInfo.setUsed(used);
                    }

                    // Once 24 hours have passed since the stored time, the window closes. If the
                    // closing used state equals lastUsed, reset gets lastDays + 1. Otherwise
                    // lastUsed is updated and reset gets 1. Example: days=3 with unused again
                    // gives reset(4).
                    if (curTime - usageStatisticsInfo.getTime() >= 24 * 60 * 60 * 1000L) {
                        int lastDays = usageStatisticsInfo.getDays();
                        used = usageStatisticsInfo.isUsed();
                        if (used == usageStatisticsInfo.isLastUsed()) {
                            usageStatisticsInfo.reset(lastDays + 1);
                        } else {
                            usageStatisticsInfo.setLastUsed(used);
                            usageStatisticsInfo.reset(1);
                        }
                        // Used is cleared for the new window. The local variable still carries the
                        // closed window's value for the report below.
                        usageStatisticsInfo.setUsed(false);


                        Map<String, String> strHashMap = new HashMap<>();
                        Map<String, String> extraMap = new HashMap<>();
                        Map<String, Float> floatMap = new HashMap<>();


                        strHashMap.put("compId", CompIdUtils.getCompId(key));
                        strHashMap.put("isUsed", "" + used);
                        strHashMap.put("days", getDaysRange(usageStatisticsInfo.getDays()));

                        extraMap.put("version", localCompInfo.version);
                        ReportUtil.reportData("dailyUsageReport", strHashMap, extraMap, floatMap, null);

                        Logger.i(TAG, "report daily usage info, compKey=%s days=%d  used=%b", key, usageStatisticsInfo.getDays(), used);

                        // Called for each component whose window just closed, after its event is
                        // sent.
                        AutoDownloadCompHelper.getInstance().scheduleAutoClean(key);
                    }
                }
                // The history is persisted only after all components are processed. The clean-data
                // report is then scheduled once per pass.
                getVisitMmkv().putString("comp_daily_usage_statistics", GsonUtil2.toJson(dailyUsageStatistics)).commit();
                AutoDownloadCompHelper.getInstance().scheduleReportCleanData();
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, "daily usage exception", throwable);
        }
    }

    /**
     * Like calcDailyUsage, the body runs only while visitStatistics is null, and any Throwable is
     * logged and swallowed.
     */
    private synchronized void calcVisitStatistics(Map<String, CompResourceVisitInfo> compVisitRatioMap) {
        if (!ABUtils.isCompVisitStatisticsOpen()) {
            Logger.i(TAG, "visit statistics is closed");
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            Logger.i(TAG, "not main process, it doesn't need to visit statistics");
            return;
        }
        try {
            // A one-time wipe of the stored statistics, guarded by a marker key. Once the marker
            // is true, the wipe is never repeated.
            if (!getVisitMmkv().getBoolean("comp_visit_statistics_reset_5580", false)) {
                getVisitMmkv().remove("comp_visit_statistics");
                Logger.i(TAG, "reset data");
                getVisitMmkv().putBoolean("comp_visit_statistics_reset_5580", true).commit();
            }
            if (visitStatistics == null) {
                String content = getVisitMmkv().getRawString("comp_visit_statistics");
                if (!TextUtils.isEmpty(content)) {
                    visitStatistics = GsonUtil2.fromJsonType(content, new TypeToken<Map<String, CompResourceVisitStatisticsInfo>>() {
                    }.getType());
                } else {
                    visitStatistics = new HashMap<>();
                }
                List<String> missKeys = new ArrayList<>();
                List<LocalComponentInfo> localCompInfos = VitaContext.getFileManager().getLocalComponentList();
                Map<String, LocalComponentInfo> localCompMap = new HashMap<>();
                for (LocalComponentInfo localCompInfo : localCompInfos) {
                    if (localCompInfo == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(localCompInfo.uniqueName)) {
                        localCompMap.put(localCompInfo.uniqueName, localCompInfo);
                    }
                }


                // Guards against the parser returning null for stored content that is not empty.
                if (visitStatistics == null) {
                    visitStatistics = new HashMap<>();
                }


                for (Map.Entry<String, CompResourceVisitStatisticsInfo> entry : visitStatistics.entrySet()) {
                    CompResourceVisitStatisticsInfo statisticsInfo = entry.getValue();
                    if (statisticsInfo == null) {
                        continue;
                    }
                    // Every stored entry gets one more start, including entries about to be
                    // pruned. New entries below start at 1 instead, so no entry is counted twice
                    // in one pass.
                    statisticsInfo.setCodeStartCount(statisticsInfo.getCodeStartCount() + 1);
                    // Pruning uses the compId held in the entry, not the map key.
                    if (!localCompMap.containsKey(statisticsInfo.getCompId())) {
                        missKeys.add(statisticsInfo.getCompId());
                    }
                }
                for (String missKey : missKeys) {
                    visitStatistics.remove(missKey);
                }
                for (Map.Entry<String, CompResourceVisitInfo> entry : compVisitRatioMap.entrySet()) {
                    String key = entry.getKey();
                    CompResourceVisitInfo resourceVisitInfo = entry.getValue();
                    if (TextUtils.isEmpty(key) || resourceVisitInfo == null) {
                        continue;
                    }
                    LocalComponentInfo localCompInfo = NullSafeOps.mapGet(localCompMap, key);
                    if (localCompInfo == null) {
                        // 非本地组件不统计
                        continue;
                    }

                    // Only components whose upgradeType is 0 are tracked. Any other value drops
                    // existing statistics for that component.
                    if (localCompInfo.upgradeType != 0) {
                        visitStatistics.remove(key);
                        continue;
                    }

                    CompResourceVisitStatisticsInfo statisticsInfo = NullSafeOps.mapGet(visitStatistics, key);
                    if (statisticsInfo == null) {
                        Logger.i(TAG, "find a new component: key=%s", key);
                        statisticsInfo = new CompResourceVisitStatisticsInfo();
                        statisticsInfo.setCompId(key);
                        statisticsInfo.setCodeStartCount(1);
                        visitStatistics.put(key, statisticsInfo);
                    }

                    // The visit count grows by at most one per start, no matter how many files
                    // were accessed.
                    if (resourceVisitInfo.isVisited()) {
                        statisticsInfo.setVisitCount(statisticsInfo.getVisitCount() + 1);
                        Logger.i(TAG, "visit statistics: key=%s count=%d", key, statisticsInfo.getVisitCount());
                    }
                }
                // This call also persists visitStatistics. If it throws, for example on malformed
                // config JSON, the in-memory changes from this pass are never written.
                cleanManualComponents();
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, "visit statistics exception", throwable);
        }
    }


    /**
     * Reads an interval in days (default 7) and a start threshold (default 50) from a JSON config.
     * With the defaults, a component qualifies when it has 0 visits, at least 50 starts, and a
     * stored time at least 604800000 ms old.
     */
    private void cleanManualComponents() throws JSONException {
        String cleanComponentConfig = VitaContext.getConfigCenter().getConfiguration("component.clean_manual_components_interval_times", "{}");
        JSONObject jsonObject = new JSONObject(cleanComponentConfig);
        int inspectInterval = jsonObject.optInt("inspectInterval", 7);
        int invokeTimes = jsonObject.optInt("invokeTimes", 50);
        // A non-positive interval or threshold saves the statistics without reporting anything.
        if (inspectInterval <= 0 || invokeTimes <= 0) {
            getVisitMmkv().putString("comp_visit_statistics", GsonUtil2.toJson(visitStatistics)).commit();
            Logger.w(TAG, "config error");
            return;
        }
        if (visitStatistics == null) {
            visitStatistics = new HashMap<>();
        }
        for (Map.Entry<String, CompResourceVisitStatisticsInfo> entry : visitStatistics.entrySet()) {
            CompResourceVisitStatisticsInfo info = entry.getValue();
            if (info.getVisitCount() != 0) {
                continue;
            }
            if (info.getCodeStartCount() < invokeTimes) {
                continue;
            }
            if (System.currentTimeMillis() - info.getTime() < 24L * 3600 * 1000 * inspectInterval) {
                continue;
            }
            String compKey = info.getCompId();
            String version = VitaContext.getFileManager().getComponentVersion(compKey);
            if (version == null) {
                version = "";
            }
            // The size is reported in kilobytes. For example, 2048 bytes becomes 2.0.
            long fileSize = VitaContext.getFileManager().getComponentSize(compKey, VitaContext.getFileManager().getComponentDirPath(compKey));
            Map<String, String> ratioMonitor = new HashMap<>();
            Map<String, String> extraMonitor = new HashMap<>();
            Map<String, Float> floatMonitor = new HashMap<>();
            NullSafeOps.mapPut(ratioMonitor, "compId", CompIdUtils.getCompId(compKey));
            NullSafeOps.mapPut(ratioMonitor, "type", "noVisitManualComp");
            NullSafeOps.mapPut(floatMonitor, "size", fileSize / 1024f);
            NullSafeOps.mapPut(extraMonitor, "version", version);
            ReportUtil.reportData("deletableManualComponents", ratioMonitor, extraMonitor, floatMonitor, null);
            Logger.i(TAG, "report no visit info, compKey=%s", compKey);

            // Reset after reporting, so the same component is not reported again on every later
            // start.
            info.reset();
        }
        getVisitMmkv().putString("comp_visit_statistics", GsonUtil2.toJson(visitStatistics)).commit();
    }


    /**
     * 计算本地资源使用率.
     */
    private void calculateResourceVisit(String compId, Map<String, Boolean> resourceVisitInfo, Map<String, Float> floatMap, Map<String, Long> longMap) {
        if (TextUtils.isEmpty(compId)) {
            Logger.w(TAG, "calculateResourceVisit compId is empty");
            return;
        }
        if (resourceVisitInfo == null || NullSafeOps.mapSize(resourceVisitInfo) == 0) {
            Logger.w(TAG, "calculateResourceVisit resourceMap size is 0");
            return;
        }

        // Counts the entries whose flag is true. Null flags count as unused.
        Collection<Boolean> values = resourceVisitInfo.values();
        int useCount = 0;
        for (Boolean value : values) {
            if (value != null && UnboxGuard.unbox(value)) {
                ++useCount;
            }
        }

        // The map size is known to be at least 1 here, so the division is safe. For example, 3
        // true out of 4 files gives 0.75.
        float validRate = (float) useCount / NullSafeOps.mapSize(resourceVisitInfo);

        NullSafeOps.mapPut(longMap, "amount", (long) NullSafeOps.mapSize(resourceVisitInfo));
        NullSafeOps.mapPut(longMap, "useCount", (long) useCount);
        NullSafeOps.mapPut(floatMap, "validRate", validRate);
    }


    /**
     * Rebuilds every record as unvisited. The flag is set to true first and back to false at the
     * end. If the component list is null, the method returns with the flag still true, which makes
     * the next run's report skip.
     */
    private synchronized void initCompResourceInfo() {
        if (compResourceInitialized) {
            Logger.w(TAG, "initCompResourceInfo isloaded");
            return;
        }
        // Removes the "comp_visit" entry from the visit store on every rebuild.
        getVisitMmkv().remove("comp_visit").commit();
        getVisitRatioMmkv().clear().commit();
        getVisitRatioMmkv().putBoolean("comp_visit_flag", true).commit();
        List<LocalComponentInfo> localComponentInfos = VitaContext.getFileManager().getLocalComponentList();
        if (localComponentInfos == null) {
            Logger.w(TAG, "initCompResourceInfo localComponentInfos is null");
            return;
        }

        Iterator iterator = NullSafeOps.iterator(localComponentInfos);
        while (iterator.hasNext()) {
            LocalComponentInfo localComponentInfo = (LocalComponentInfo) iterator.next();
            if (localComponentInfo == null) {
                continue;
            }
            CompResourceVisitInfo compVisitInfo = new CompResourceVisitInfo();
            compVisitInfo.setVersion(localComponentInfo.version);
            compVisitInfo.setVisited(false);

            Map<String /* resPath*/, Boolean /* isVisited */> resourceVisitInfo = new ConcurrentHashMap<>();
            try {
                // Directory entries and .manifest and .md5checker files are left out, so only
                // other files count toward the usage rate.
                for (String file : VitaContext.getFileManager().readKeepFiles(localComponentInfo.dirName, localComponentInfo.uniqueName, localComponentInfo.version)) {
                    if (file.endsWith("/") || file.endsWith(".manifest") || file.endsWith(".md5checker")) {
                        continue;
                    }
                    resourceVisitInfo.put(file, false);
                }
                compVisitInfo.setResourceVisitInfo(resourceVisitInfo);
                // If one component fails, only that component is skipped. The others are still
                // recorded, and the flag is cleared after the loop.
                compVisitInfos.put(localComponentInfo.uniqueName, compVisitInfo);
                getVisitRatioMmkv().putString(localComponentInfo.uniqueName, toJsonSafely(compVisitInfo)).commit();
            } catch (Exception e) {
                Logger.e(TAG, "initCompResourceInfo exception", e);
            }
        }
        compResourceInitialized = true;
        getVisitRatioMmkv().putBoolean("comp_visit_flag", false).commit();
        String[] compVisitAllKeys = getVisitRatioMmkv().getAllKeys();
        Logger.i(TAG, "initCompResourceInfo compVisitMap size: %d compResourceVisitRatioMMKV size: %d local size: %d", NullSafeOps.mapSize(compVisitInfos), compVisitAllKeys != null ? compVisitAllKeys.length : 0, NullSafeOps.listSize(localComponentInfos));

    }


    /**
     * Returns (-1, 0) when daily stats are not loaded yet, the key is unknown, or the component
     * was used in the current or last window. Otherwise it returns the cold count and the days
     * value.
     */
    public Pair<Integer, Integer /*coldBootDays*/> getColdCountAndDays(String key) {
        if (dailyUsageStatistics != null) {
            CompDailyUsageStatisticsInfo info = NullSafeOps.mapGet(dailyUsageStatistics, key);
            if (info != null) {
                Logger.i(TAG, "statistics info key=%s coldCount=%d days=%d lastUsed=%b used=%b", key, info.getColdCount(), info.getDays(), info.isLastUsed(), info.isUsed());
                if (info.isLastUsed() || info.isUsed()) {
                    return Pair.create(-1, 0);
                }
                return Pair.create(info.getColdCount(), info.getDays());
            }
        }
        return Pair.create(-1, 0);
    }

}
