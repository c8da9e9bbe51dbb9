/*
 * Collects startup timing metrics and hands them to the provider's stats report under one group
 * id, only in the main process and only when a remote boolean switch is on. readConfigCost times
 * the first ten config reads. Its first call also queues the SDK init cost, and each call queues
 * one ReportBean into a shared static list. After the tenth read, a thread-pool task sends the
 * queued beans ten seconds later and clears the list. gatewayCost bypasses the queue and reports
 * one call in every hundred directly. initCost and initType must be set before the first read for
 * their values to appear.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.ReportBean;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Apollo 启动性能上报
 */
public class CoreCostMonitor {
    private static final String TAG = "Apollo.CoreCostMonitor";
    /**
     * Evaluated once at class load; isDisable relies on it never changing.
     */
    private static final boolean isMainProcess = MUtils.isMainProcess();
    // ab key
    private static final String AB_REPORT_CORE_COST_5510 = "ab_report_mango_core_cost_5510";

    // 上报group id 对应config平台
    private static final long GROUP_ID = 10177;
    private static final String KEY_VERSION = "performance_improvement_version";
    private static final String VERSION_PERFORMANCE_IMPROVEMENT = "1";

    // Tag and extra key
    private static final String TYPE_COST = "type_cost";
    private static final String TYPE_GATEWAY = "gateway";
    private static final String COST_GATEWAY = "cost_gateway";
    private static final String TYPE_SDK_INIT = "sdk_init";
    private static final String COST_SDK_INIT = "cost_sdk_init";
    private static final String TYPE_INIT = "data_init";
    private static final String TYPE_READ_FIRST_CONFIG = "read_first_config";
    private static final String COST_READ_CONFIG_FIRST = "cost_read_first_config";
    private static final String KEY_FIRST_CONFIG_KEY = "first_config_key";
    private static final String KEY_FIST_CONFIG_NUM = "first_config_num";

    // max count for report
    private static final int MAX_FIRST_CONFIG_NUM = 10;


    // 单例
    private volatile static CoreCostMonitor INSTANCE = null;
    /**
     * Remote switch read lazily; null means not read yet, and once read it is reused for the life
     * of the process.
     */
    private Boolean enable = null;
    /**
     * 1-based number of the next config read to record; recording stops once it exceeds
     * MAX_FIRST_CONFIG_NUM.
     */
    private final AtomicInteger firstTenConfig = new AtomicInteger(1);
    private final AtomicBoolean initCostReported = new AtomicBoolean(false);
    private final AtomicInteger sample = new AtomicInteger(0);
    /**
     * -1 means unset: reports omit the init type at -1, and the SDK init cost is queued only when
     * above 0.
     */
    private static int initType = -1;
    private static long sdkInitCost = -1;
    /**
     * Appended from synchronized methods and drained by the delayed task.
     */
    private static List<ReportBean> mReportInfos = new ArrayList<>();

    public static CoreCostMonitor get() {
        if (INSTANCE == null) {
            synchronized (CoreCostMonitor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CoreCostMonitor();
                }
            }
        }
        return INSTANCE;
    }

    public static void initCost(long cost) {
        sdkInitCost = cost;
    }

    /**
     * 初始化类型
     */
    public static void initType(int type) {
        initType = type;
    }

    /**
     * 读取配置性能统计埋点
     */
    public synchronized void readConfigCost(long startTime, long cpuStartTime, String key) {
        if (isDisable()) {
            return;
        }

        // 告知外部前10个配置读取详情
        if (firstTenConfig.get() > MAX_FIRST_CONFIG_NUM) {
            return;
        }
        // Effective only on the first recorded read, so the init-cost bean is queued ahead of the
        // first read's bean.
        reportInitCost();
        long diffTime = SystemClock.elapsedRealtime() - startTime;
        long cpuDiffTime = SystemClock.currentThreadTimeMillis() - cpuStartTime;
        reportReadConfig(diffTime, cpuDiffTime, key, firstTenConfig.get());
        // report
        if (firstTenConfig.incrementAndGet() > MAX_FIRST_CONFIG_NUM) {
            report();
        }
    }

    private void report() {
        reportNew();
    }

    private void reportNew() {
        ThreadPoolManager.instance().postDelayed(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
            @Override
            public void run() {
                Iterator<ReportBean> iterator = SafeCalls.iterator(mReportInfos);
                while (iterator.hasNext()) {
                    ReportBean reportBean = iterator.next();
                    if (reportBean == null) {
                        continue;
                    }
                    Logger.debug(TAG, "report tagMap: " + reportBean.getTagMap() + " extraMap: " + reportBean.getExtraMap() + " costTimeMap: " + reportBean.getCostTimeMap());
                    RemoteConfig.getProvider().onStatsReport(GROUP_ID, reportBean.getTagMap(), reportBean.getExtraMap(), reportBean.getCostTimeMap());
                }
                mReportInfos.clear();
            }
        }, 10000L, TimeUnit.MILLISECONDS);
    }

    private void reportInitCost() {
        // The check-then-set is not atomic on its own; the synchronized caller keeps it to one
        // thread at a time.
        if (initCostReported.get()) return;
        initCostReported.set(true);
        Map<String, Long> costMap = new HashMap<>(1);
        Map<String, String> reportMap = new HashMap<>(4);
        // When the cost was never set or is 0, nothing is queued, but the reported flag stays set,
        // so no later call retries.
        if (sdkInitCost > 0) {
            SafeCalls.put(costMap, COST_SDK_INIT, sdkInitCost);
            SafeCalls.put(reportMap, TYPE_COST, TYPE_SDK_INIT);
            SafeCalls.put(reportMap, KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);
            if (initType > -1)
                SafeCalls.put(reportMap, TYPE_INIT, String.valueOf(initType));
            Map<String, String> tagMap = new HashMap<>();
            SafeCalls.put(tagMap, "is_process_start_by_user", RemoteConfig.getIsProcessStartByUser() + "");
            addReportBean(tagMap, reportMap, costMap);
        }
    }

    private void reportReadConfig(long readFirstConfigCost, long threadCpuCost, String key, int firstConfigNum) {
        Map<String, Long> costMap = new HashMap<>(1);
        Map<String, String> reportMap = new HashMap<>(7);
        // A negative elapsed time queues nothing but is still logged below.
        if (readFirstConfigCost >= 0) {
            SafeCalls.put(costMap, COST_READ_CONFIG_FIRST, readFirstConfigCost);
            SafeCalls.put(costMap, "threadCpuCostTime", threadCpuCost);
            if (!TextUtils.isEmpty(key)) {
                SafeCalls.put(reportMap, KEY_FIRST_CONFIG_KEY, key);
            }
            if (initType > -1)
                SafeCalls.put(reportMap, TYPE_INIT, String.valueOf(initType));
            SafeCalls.put(reportMap, TYPE_COST, TYPE_READ_FIRST_CONFIG);
            SafeCalls.put(reportMap, KEY_FIST_CONFIG_NUM, String.valueOf(firstConfigNum));
            SafeCalls.put(reportMap, KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);
            Map<String, String> tagMap = new HashMap<>();
            if (firstConfigNum >= 0) {
                SafeCalls.put(tagMap, "count", String.valueOf(firstConfigNum));
            }
            SafeCalls.put(tagMap, "is_process_start_by_user", RemoteConfig.getIsProcessStartByUser() + "");
            addReportBean(tagMap, reportMap, costMap);
        }

        Logger.debug(TAG, "reportReadConfig. initType: %s; sdkInitCost: %sms; readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ",
                initType, sdkInitCost, readFirstConfigCost, firstConfigNum, key, threadCpuCost);
    }

    private static void addReportBean(Map<String, String> tagMap, Map<String, String> reportMap, Map<String, Long> costMap) {
        ReportBean reportBean = new ReportBean();
        reportBean.setTagMap(tagMap);
        reportBean.setExtraMap(reportMap);
        reportBean.setCostTimeMap(costMap);
        mReportInfos.add(reportBean);
    }

    /**
     * 统计网关耗时
     */
    public synchronized void gatewayCost(long start) {
        if (isDisable()) {
            return;
        }

        if (sample.get() >= 100) {
            sample.set(0);
        }
        if (sample.incrementAndGet() % 100 != 1) return;

        Logger.debug(TAG, "reportGatewayCost: %sms", sample.get());
        reportGatewayCost(start);
    }

    private void reportGatewayCost(long start) {

        Map<String, Long> costMap = new HashMap<>(1);
        SafeCalls.put(costMap, COST_GATEWAY, SystemClock.elapsedRealtime() - start);

        Map<String, String> reportMap = new HashMap<>(2);
        SafeCalls.put(reportMap, TYPE_COST, TYPE_GATEWAY);
        SafeCalls.put(reportMap, KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);

        // Sent immediately on the calling thread with no tag map, unlike the queued read reports.
        RemoteConfig.getProvider().onStatsReport(GROUP_ID, null, reportMap, costMap);
    }

    /**
     * 该功能默认为disable
     */
    synchronized private boolean isDisable() {
        if (!isMainProcess) {
            return true;
        }
        if (enable == null) {
            enable = RemoteConfig.getInstance().getBooleanOrDefault(AB_REPORT_CORE_COST_5510, false);
        }
        return !UnboxGuard.booleanValue(enable);
    }
}
