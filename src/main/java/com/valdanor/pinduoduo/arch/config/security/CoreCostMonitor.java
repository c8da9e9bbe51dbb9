package com.valdanor.pinduoduo.arch.config.security;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.model.ConfigSnapshot;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于监控core的耗时
 */
public class CoreCostMonitor {
    private static int dataInitType = -1;
    private static final boolean costMonitorEnabled = ConfigUtils.isDebugEnabled();
    /**
     * Filled by the reporting methods and emptied by the scheduled task. Only the reporting entry
     * points are synchronized, so the task's clear runs without that lock.
     */
    private static List<ConfigSnapshot> pendingReports = new ArrayList<>();
    private static volatile CoreCostMonitor instance = null;
    private static long sdkInitCostMs = -1;
    /**
     * The A/B flag is read lazily once and then cached for the life of the instance.
     */
    private Boolean reportAbFlag = null;
    private final AtomicInteger readConfigReportCount = new AtomicInteger(1);

    private final AtomicBoolean sdkInitReported = new AtomicBoolean(false);
    private final AtomicInteger gatewayCostCounter = new AtomicInteger(0);


    public static CoreCostMonitor getInstance() {
        if (instance == null) {
            synchronized (CoreCostMonitor.class) {
                if (instance == null) {
                    instance = new CoreCostMonitor();
                }
            }
        }
        return instance;
    }

    public static void setSdkInitCostMs(long sdkInitCostMs) {
        CoreCostMonitor.sdkInitCostMs = sdkInitCostMs;
    }

    /**
     * 定时调用（发送）上报逻辑
     */
    private void scheduleReport() {
        scheduleCoreCostReport();
    }

    private void scheduleCoreCostReport() {
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
            @Override
            public void run() {
                // Runs 10 s after it is scheduled. The whole list is cleared afterwards, including
                // entries added while it was iterating.
                Iterator iterator = NullSafeOps.safeListIterator(pendingReports);
                while (iterator.hasNext()) {
                    ConfigSnapshot snapshot = (ConfigSnapshot) iterator.next();
                    if (snapshot == null) continue;
                    Logger.d("PinRC.CoreCostMonitor", "report tagMap: " + snapshot.getVersionMap() + " extraMap: " + snapshot.getDefaultMap() + " costTimeMap: " + snapshot.getTimestampMap());
                    RemoteConfig.getProvider().onStatsReport(10177L, snapshot.getVersionMap(), snapshot.getDefaultMap(), snapshot.getTimestampMap());
                }
                pendingReports.clear();
            }
        }, 10000L, TimeUnit.MILLISECONDS);
    }

    /**
     * 记录 sdk 初始化耗时，待统一上报
     */
    private void reportSdkInitCost() {
        // Ensures the SDK init cost is queued at most once per process. The check and the set are
        // not atomic, but they are only called from synchronized methods.
        if (sdkInitReported.get()) {
            return;
        }
        sdkInitReported.set(true);

        Map<String, Long> timestampMap = new HashMap<>(1);
        Map<String, String> defaultMap = new HashMap<>(4);

        long sdkInitCost = sdkInitCostMs;
        // A cost that is not positive, such as the unset value -1, adds nothing.
        if (sdkInitCost > 0) {
            NullSafeOps.safeMapPut(timestampMap, "cost_sdk_init", sdkInitCost);
            NullSafeOps.safeMapPut(defaultMap, "type_cost", "sdk_init");
            NullSafeOps.safeMapPut(defaultMap, "performance_improvement_version", "1");
            int tmpDataInitType = dataInitType;
            if (tmpDataInitType > -1) {
                NullSafeOps.safeMapPut(defaultMap, "data_init", String.valueOf(tmpDataInitType));
            }
            Map<String, String> versionMap = new HashMap<>();
            NullSafeOps.safeMapPut(versionMap, "is_process_start_by_user", String.valueOf(RemoteConfig.getProvider().isProcessStartByUser()));
            addPendingReport(versionMap, defaultMap, timestampMap);
        }
    }


    private void reportReadConfig(long costTime, long threadCpuCostTime, String firstConfigKey, int readFirstConfigNum) {
        Map<String, Long> timestampMap = new HashMap<>(1);
        Map<String, String> defaultMap = new HashMap<>(7);
        if (costTime >= 0) {
            NullSafeOps.safeMapPut(timestampMap, "cost_read_first_config", costTime);
            NullSafeOps.safeMapPut(timestampMap, "threadCpuCostTime", threadCpuCostTime);
            if (!TextUtils.isEmpty(firstConfigKey)) {
                NullSafeOps.safeMapPut(defaultMap, "first_config_key", firstConfigKey);
            }
            int tmpDataInitType = dataInitType;
            if (tmpDataInitType > -1) {
                NullSafeOps.safeMapPut(defaultMap, "data_init", String.valueOf(tmpDataInitType));
            }
            NullSafeOps.safeMapPut(defaultMap, "type_cost", "read_first_config");
            NullSafeOps.safeMapPut(defaultMap, "first_config_num", String.valueOf(readFirstConfigNum));
            NullSafeOps.safeMapPut(defaultMap, "performance_improvement_version", "1");
            Map<String, String> versionMap = new HashMap<>();
            if (readFirstConfigNum >= 0) {
                NullSafeOps.safeMapPut(versionMap, "count", String.valueOf(readFirstConfigNum));
            }
            NullSafeOps.safeMapPut(versionMap, "is_process_start_by_user", String.valueOf(RemoteConfig.getProvider().isProcessStartByUser()));
            addPendingReport(versionMap, defaultMap, timestampMap);
        }

        Logger.d("PinRC.CoreCostMonitor", "reportReadConfig. initType: %s; sdkInitCost: %sms; readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ", dataInitType, sdkInitCostMs, costTime, readFirstConfigNum, firstConfigKey, threadCpuCostTime);
    }

    private static void addPendingReport(Map<String, String> versionMap, Map<String, String> defaultMap, Map<String, Long> timestampMap) {
        ConfigSnapshot snapshot = new ConfigSnapshot();
        snapshot.setVersionMap(versionMap);
        snapshot.setDefaultMap(defaultMap);
        snapshot.setTimestampMap(timestampMap);
        pendingReports.add(snapshot);
    }

    /**
     * 上报网关请求耗时
     */
    private void sendGatewayCost(long threadCpuStart) {
        Map<String, Long> timestampMap = new HashMap<>(1);
        // The elapsed time is measured with elapsedRealtime, so the argument must come from the
        // same clock even though its name suggests CPU time.
        long costTime = SystemClock.elapsedRealtime() - threadCpuStart;
        NullSafeOps.safeMapPut(timestampMap, "cost_gateway", costTime);
        Map<String, String> defaultMap = new HashMap<>(2);
        NullSafeOps.safeMapPut(defaultMap, "type_cost", "gateway");
        NullSafeOps.safeMapPut(defaultMap, "performance_improvement_version", "1");
        // Unlike the other costs, this one is reported at once and is not queued.
        RemoteConfig.getProvider().onStatsReport(10177L, null, defaultMap, timestampMap);
    }

    private synchronized boolean shouldReport() {
        // When debug is disabled this returns true, and true means skip, so in that case nothing
        // is ever reported.
        if (!costMonitorEnabled) {
            return true;
        }
        if (reportAbFlag == null) {
            reportAbFlag = RemoteConfig.getInstance().getBooleanOrDefault("ab_report_mango_core_cost_5510", false);
        }
        // 返回 true 表示不上报：ab 开启时才上报
        return !UnboxGuard.unboxBoolean(reportAbFlag);
    }

    public synchronized void reportReadFirstConfig(long startTime, long threadCpuStartTime, String firstConfigKey) {
        //读取首屏配置的监控
        if (shouldReport()) {
            return;
        }
        // The counter starts at 1, so calls 1 to 10 are recorded. The 10th call brings it to 11
        // and schedules the single report flush.
        int readFirstConfigNum = readConfigReportCount.get();
        // 最多上报10条
        if (readFirstConfigNum > 10) {
            return;
        }
        reportSdkInitCost();
        long costTime = SystemClock.elapsedRealtime() - startTime;
        long threadCpuCostTime = SystemClock.currentThreadTimeMillis() - threadCpuStartTime;
        reportReadConfig(costTime, threadCpuCostTime, firstConfigKey, readConfigReportCount.get());
        if (readConfigReportCount.incrementAndGet() > 10) {
            scheduleReport();
        }
    }

    public synchronized void reportGatewayCost(long threadCpuStart) {
        //网关请求的监控
        if (shouldReport()) {
            return;
        }
        // The counter is kept within 1..100, so only every 100th call is reported: calls 1, 101,
        // 201 and so on.
        if (gatewayCostCounter.get() >= 100) {
            gatewayCostCounter.set(0);
        }
        // 1st, 101st, 201st ... of the flow
        if (gatewayCostCounter.incrementAndGet() % 100 != 1) {
            return;
        }
        Logger.d("PinRC.CoreCostMonitor", "reportGatewayCost: %sms", gatewayCostCounter.get());
        sendGatewayCost(threadCpuStart);
    }

}
