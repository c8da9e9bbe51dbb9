/*
 * Central point for the config module's statistics reports, which are sent through the provider's
 * onStatsReport or the PMM tracker. Cost-time records are buffered in a shared list by
 * addCostTimeRecord, only when debug is enabled, and flushed later by reportCostTimeRecords, so
 * callers record first and flush afterwards. The titan-update methods send at once on the calling
 * thread. The cold-start methods schedule a single delayed report per process, guarded by atomic
 * flags. The remaining helpers post one-off reports on the BS pool, either immediately or after a
 * delay.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.model.ConfigSnapshot;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.CvParser;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 上报，统一收口
 */
public class ReportUtils {
    /**
     * Buffer of pending cost-time records. Each entry keeps its string tags in the version map and
     * its numeric data in the timestamp map. Records are appended under the class lock and drained
     * on a BS worker thread.
     */
    private static List<ConfigSnapshot> reportBeans = new ArrayList<>();
    /**
     * Set when the first cold-start config report is scheduled and never reset, so later calls in
     * the same process are ignored.
     */
    private static AtomicBoolean coldStartConfigScheduled = new AtomicBoolean(false);
    private static AtomicBoolean coldStartExpScheduled = new AtomicBoolean(false);

    /**
     * Records asynchronously on the BS worker. Passing -1 for count and for CPU time means both
     * fields are left out of the record.
     */
    public static void reportCostTime(final String type, final long costTime) {


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                addCostTimeRecord(type, "",costTime, -1, -1);
            }
        };

        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("RemoteConfig#costTimeReport",runnable);
    }

    public static void reportCostTimeWithCpu(final String type, final long costTime, final long threadCpuCostTime) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                addCostTimeRecord(type, "", costTime, -1, threadCpuCostTime);
            }
        };

        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("RemoteConfig#costTimeReport", runnable);
    }

    /**
     * Drops the record unless debug is enabled. The abKey tag is added only when non-empty, count
     * only when >= 0, and threadCpuCostTime only when >= 0. For example, reportCostTime("x", 12)
     * yields the tags type and is_process_start_by_user with only costTime=12 as data.
     */
    public static synchronized void addCostTimeRecord(String type, String abKey, long costTime, int count, long threadCpuCostTime ){
        if (!ConfigUtils.isDebugEnabled()) {
            return;
        }
        Logger.i("PinRC.ReportUtils", "cost time report tagType %s, costTime: %d, threadCpuCostTime: %d", type, costTime, threadCpuCostTime);
        Map<String, String> tags = new HashMap<>();

        NullSafeOps.safeMapPut(tags, "type", type);

        if (!TextUtils.isEmpty(abKey)) {
            NullSafeOps.safeMapPut(tags,"ab_key", abKey);
        }

        if(count >= 0) {
            NullSafeOps.safeMapPut(tags,"count", String.valueOf(count));
        }

        // Captures the provider's process-started-by-user flag as it is when the record is built.
        NullSafeOps.safeMapPut(tags, "is_process_start_by_user", String.valueOf(RemoteConfig.getProvider().isProcessStartByUser()));

        Map<String, Long> datas = new HashMap<>();
        NullSafeOps.safeMapPut(datas,"costTime", costTime);

        if (threadCpuCostTime >= 0) {
            NullSafeOps.safeMapPut(datas, "threadCpuCostTime", threadCpuCostTime);
        }

        ConfigSnapshot configSnapshot = new ConfigSnapshot();
        configSnapshot.setVersionMap(tags);
        configSnapshot.setTimestampMap(datas);

        // Only buffered here; nothing is sent until reportCostTimeRecords runs.
        reportBeans.add(configSnapshot);
    }

    /**
     * Sends synchronously on the calling thread; any exception is logged and swallowed. Versions
     * are sent as strings, and ab_version_equal is added when both match, e.g. 5 and 5.
     */
    public static void reportTitanUpdate(long oldAbVersion, long newAbVersion) {
        try {
            Map<String, String> kv = new HashMap<>();
            kv.put("type", "ab_titan_update");
            kv.put("ab_update_process_name", Foundation.getInstance().getAppTools().getProcessName());

            Map<String,String> map = new HashMap<>();
            map.put("ab_old_version", "" + oldAbVersion);
            map.put("ab_new_version", "" + newAbVersion);
            if (oldAbVersion == newAbVersion) {
                map.put("ab_version_equal", "ab_version_equal");
            }
            RemoteConfig.getProvider().onStatsReport(10465, kv, map, null);

        } catch (Exception e) {
            Logger.e("PinRC.ReportUtils", "reportTitanUpdate exception", e);
        }
    }

    /**
     * Uses the same report id as reportTitanUpdate, but passes the versions as long data and adds
     * no equality marker.
     */
    public static void reportExpTitanUpdate(long oldAbVersion, long newAbVersion) {
        try {
            Map<String, String> kv = new HashMap<>();
            kv.put("type", "exp_ab_titan_update");
            kv.put("ab_update_process_name", Foundation.getInstance().getAppTools().getProcessName());

            Map<String,Long> map = new HashMap<>();
            map.put("exp_ab_old_version", oldAbVersion);
            map.put("exp_ab_new_version", newAbVersion);

            RemoteConfig.getProvider().onStatsReport(10465, kv, null, map);
        } catch (Exception e) {
            Logger.e("PinRC.ReportUtils", "reportExpTitanUpdate exception", e);
        }

    }

    /**
     * Versions are concatenated with "", so a null version is reported as the text "null".
     * TextUtils.equals treats two nulls as equal, so that case also gets the equality marker.
     */
    public static void reportConfigTitanUpdate(String oldConfigVersion, String newConfigVersion) {
        try {
            Map<String, String> kv = new HashMap<>();
            kv.put("type", "config_titan_update");
            kv.put("ab_update_process_name", Foundation.getInstance().getAppTools().getProcessName());

            Map<String,String> map = new HashMap<>();
            map.put("ab_old_version", "" + oldConfigVersion);
            map.put("ab_new_version", "" + newConfigVersion);
            if (TextUtils.equals(oldConfigVersion, newConfigVersion)) {
                map.put("ab_version_equal", "ab_version_equal");
            }
            RemoteConfig.getProvider().onStatsReport(10465, kv, map, null);

        } catch (Exception e) {
            Logger.e("PinRC.ReportUtils", "reportTitanUpdate exception", e);
        }

    }

    /**
     * Only the first call per process, and only when debug is enabled, schedules anything. The
     * check and set run under the class lock, so two concurrent calls cannot both schedule. The
     * report is built five seconds later, with needUpdated computed by needUpdateConfig.
     */
    public static synchronized void reportColdStartConfigUpdate(final String localCV, final String newCv, final boolean expSwitch) {
        try {
            if(!ConfigUtils.isDebugEnabled()) {
                return;
            }
            if(coldStartConfigScheduled.get()){
                return;
            }

            // Set before scheduling, so if scheduleTask throws, the report is not attempted again.
            coldStartConfigScheduled.set(true);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportColdStartConfigUpdate", new Runnable() {
                @Override
                public void run() {

                    HashMap<String, String> map = new HashMap<>();
                    NullSafeOps.safeMapPut(map,"type","config_update_accelerate_effect");
                    NullSafeOps.safeMapPut(map,"switch",expSwitch+"");
                    NullSafeOps.safeMapPut(map,"needUpdated", "" + needUpdateConfig(localCV, newCv));

                    HashMap<String,String> dataMap = new HashMap<>();
                    NullSafeOps.safeMapPut(dataMap,"localCV","" + localCV);
                    NullSafeOps.safeMapPut(dataMap,"remoteCV", "" + newCv);

                    RemoteConfig.getProvider().onStatsReport(10177, map,dataMap,null);
                    Logger.i("PinRC.ReportUtils","reportColdStartConfigUpdate map: " + map + " dataMap:" + dataMap);
                }
            }, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e("PinRC.ReportUtils", "reportTitanUpdate exception", e);
        }
    }

    /**
     * Same one-shot scheme as the config report, with its own flag. expNeedUpdate is true only
     * when the new version is strictly greater, e.g. 7 over 6 but not 6 over 6.
     */
    public static synchronized void reportColdStartExpUpdate(final long oldExpAbVer, final long newExpAbVer, final boolean expSwitch) {
        try {
            if(!ConfigUtils.isDebugEnabled()) {
                return;
            }

            if(coldStartExpScheduled.get()){
                return;
            }

            coldStartExpScheduled.set(true);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportColdStartExpUpdate", new Runnable() {
                @Override
                public void run() {

                    HashMap<String, String> map = new HashMap<>();
                    NullSafeOps.safeMapPut(map,"type","exp_update_accelerate_effect");
                    NullSafeOps.safeMapPut(map,"expSwitch",expSwitch+"");
                    NullSafeOps.safeMapPut(map, "expNeedUpdate", (newExpAbVer > oldExpAbVer) + "");

                    HashMap<String,Long> dataMap = new HashMap<>();
                    NullSafeOps.safeMapPut(dataMap,"oldExpAbVer",oldExpAbVer);
                    NullSafeOps.safeMapPut(dataMap,"newExpAbVer", newExpAbVer);

                    RemoteConfig.getProvider().onStatsReport(10177, map,null,dataMap);
                    Logger.i("PinRC.ReportUtils","reportColdStartConfigUpdate map: " + map + " dataMap:" + dataMap);
                }
            }, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e("PinRC.ReportUtils", "reportTitanUpdate exception", e);
        }
    }

    /**
     * Sends the collected cost-time records and clears them.
     */
    public static void reportCostTimeRecords(){
        // The emptiness check runs on the caller's thread. The worker task then reports every
        // non-null record with id 10465 and clears the list afterwards.
        if(reportBeans.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.i("PinRC.ReportUtils", "ab cost time start report size %d", NullSafeOps.safeListSize(reportBeans));
                Iterator<ConfigSnapshot> iterator = NullSafeOps.safeListIterator(reportBeans);
                while (iterator.hasNext()) {
                    ConfigSnapshot reportBean = iterator.next();
                    // Null entries are skipped here, but the clear below still removes them along
                    // with the sent records.
                    if (reportBean == null) {
                        Logger.i("PinRC.ReportUtils","reportBean is null");
                        continue;
                    }
                    RemoteConfig.getProvider().onStatsReport(10465, reportBean.getVersionMap(), null, reportBean.getTimestampMap());
                }
                reportBeans.clear();
            }
        };
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("RemoteConfig#cmtReport",runnable);
    }

    /**
     * Runs as an IO task. internal_version with the build number is written into the caller's own
     * strMap, and only when that map is non-null.
     */
    public static void immediatelyReport(final long reportId, final Map<String, String> strMap, final Map<String, String> stringDataMap, final Map<String, Long> longDataMap) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#immediatelyReportPmm", new NoLogRunnable() {
            @Override
            public void run() {
                if(strMap != null){
                    NullSafeOps.safeMapPut(strMap,"internal_version", AppBuildConfig.buildNumber);
                }
                RemoteConfig.getProvider().onStatsReport(reportId, strMap, stringDataMap, longDataMap);
            }
        });
    }

    /**
     * Fires once after a ten-second delay, passing all three maps through unchanged.
     */
    public static void delayReport(final long reportId, final Map<String, String> tagMap, final Map<String, String> strMap, final Map<String, Long> longDataMap) {
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "delayReport", new Runnable() {
            @Override
            public void run() {
                Logger.i("PinRC.ReportUtils","delayReport strMap %s", strMap);
                RemoteConfig.getProvider().onStatsReport(reportId, tagMap, strMap, longDataMap);
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Runs after the delay of 2000 passed to delayTask. It reports the type and biz tags to PMM id
     * 91319, adding the stack trace as an extra when the throwable yields a non-empty one.
     */
    public static void reportDummyInstance(final String type, final Throwable throwable) {
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#reportDummy", new Runnable() {
            @Override
            public void run() {
                Logger.e("PinRC.ReportUtils","report get dummy instance", throwable);
                HashMap<String,String> map = new HashMap<>();
                NullSafeOps.safeMapPut(map,"type", type);
                NullSafeOps.safeMapPut(map,"biz","BS");

                HashMap<String,String> extraMap = new HashMap<>();
                String stack = Log.getStackTraceString(throwable);
                if(!TextUtils.isEmpty(stack)) {
                    NullSafeOps.safeMapPut(extraMap,"stack", stack);
                }
                CustomReport customReport = new CustomReport.CustomReportBuilder().setReportId(91319L).setTags(map).setExtras(extraMap).build();
                ITracker.PMMReport().report(customReport);
            }
        }, 2000);
    }

    /**
     * Returns false for a null or invalid newCv, or when both values are equal. If localCv is
     * valid for the app, the result is true only when newCv parses as newer. Otherwise, e.g. when
     * localCv is null or malformed, any valid newCv counts as an update.
     */
    private static boolean needUpdateConfig(String localCv, String newCv) {
        if (newCv == null) {
            return false;
        }
        if (!CvParser.isValidCv(newCv)) {
            return false;
        }
        if (ObjectUtils.equals(localCv, newCv)) {
            Logger.d("PinRC.ReportUtils",  "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }

        if (CvParser.isValidCvForApp(localCv,true)) {
            CvParser parser = new CvParser(localCv);
            CvParser newParser = new CvParser(newCv);
            return newParser.isNewerThan(parser);
        }
        return true;
    }
}
