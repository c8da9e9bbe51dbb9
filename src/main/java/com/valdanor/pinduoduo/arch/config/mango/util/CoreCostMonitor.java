/*
 * Collects config timing metrics from the main process only, and only while the flow-control flag
 * ab_report_mango_core_cost_5510 is on. Startup code stores the SDK init cost and data-init type
 * in static fields. Each of the first ten readConfigCost calls queues a read record into the
 * shared mReportInfos list, and the first call also queues the init record. After the tenth call,
 * a runnable is handed to s.c().a with a 10-second delay; it sends every queued record through
 * cmtReport and empties the list. gatewayCost samples one call in every hundred and reports each
 * sample directly.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.bean.ReportBean;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreCostMonitor {
    private static final String TAG = "RemoteConfig.CoreCostMonitor";
    private static final String AB_REPORT_MANGO_CORE_COST_5510 = "ab_report_mango_core_cost_5510";
    /**
     * This stays null until isDisable first reads the flag, then caches that answer for the
     * object's lifetime.
     */
    private Boolean enable = null;

    /**
     * Starts at 1 and numbers the read records. Once it exceeds MAX_FIRST_CONFIG_NUM,
     * readConfigCost queues nothing more.
     */
    private final AtomicInteger firstTenConfig = new AtomicInteger(1);
    private static volatile CoreCostMonitor INSTANCE = null;
    private static final int MAX_FIRST_CONFIG_NUM = 10;

    public static final int DATA_INIT_PRESET = 0;
    public static final int DATA_INIT_LOCAL = 1;
    public static final int DATA_INIT_MERGE = 2;

    // report
    private static long sdkInitCost = -1;
    /**
     * A value of -1 means unset. Any value from 0 upward, such as the DATA_INIT constants, is
     * added to records as "data_init".
     */
    private static int initType = -1;
    private static final boolean isMainProcess = MUtils.isMainProcess();
    private static final long GROUP_ID = 10177L;
    private static final String KEY_VERSION = "performance_improvement_version";
    private static final String KEY_FIST_CONFIG_NUM = "first_config_num";
    private static final String KEY_FIRST_CONFIG_KEY = "first_config_key";
    private static final String KEY_USE_MANGO = "use_mango";
    private static final String TYPE_COST = "type_cost";
    private static final String TYPE_INIT = "data_init";
    private static final String TYPE_SDK_INIT = "sdk_init";
    private static final String TYPE_READ_FIRST_CONFIG = "read_first_config";
    private static final String TYPE_GATEWAY = "gateway";
    private final AtomicBoolean initCostReported = new AtomicBoolean(false);
    private static final String COST_SDK_INIT = "cost_sdk_init";
    private static final String COST_READ_CONFIG_FIRST = "cost_read_first_config";
    private static final String COST_GATEWAY = "cost_gateway";
    private static final String VERSION_PERFORMANCE_IMPROVEMENT = "1";

    /**
     * Filled inside the synchronized readConfigCost and emptied by the report runnable after it
     * walks the list.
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

    /**
     * The default of -1, or any value of zero or below, makes reportInitCost queue no init record.
     */
    public static void initCost(long cost) {
        sdkInitCost = cost;
    }

    public static void initType(int type) {
        initType = type;
    }


    /**
     * cost and threadCpuCost are start stamps from elapsedRealtime and currentThreadTimeMillis;
     * the durations are computed here. Trace: calls 1 to 10 queue records with count 1 to 10. On
     * the tenth call, incrementAndGet returns 11, which triggers report(). From the eleventh call
     * on, the method returns early.
     */
    public synchronized void readConfigCost(long cost, long threadCpuCost, boolean useMango, String firstConfigKey) {
        if (isDisable()) {
            return;
        }
        if (firstTenConfig.get() > MAX_FIRST_CONFIG_NUM) {
            return;
        }
        reportInitCost();
        reportReadConfig(useMango, SystemClock.elapsedRealtime() - cost, SystemClock.currentThreadTimeMillis() - threadCpuCost, firstConfigKey, firstTenConfig.get());

        if (firstTenConfig.incrementAndGet() > MAX_FIRST_CONFIG_NUM) {
            report();
        }
    }

    private void report() {
        reportNew();
    }

    private void reportNew(){
        // The 10-second delay is passed with the runnable. The runnable skips null entries,
        // reports each record under group 10177 and then clears the list.
        s.c().a(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
            @Override
            public void run() {
                Iterator iterator = SafeCalls.iterator(mReportInfos);
                while (iterator.hasNext()) {
                    ReportBean reportInfo = (ReportBean) iterator.next();
                    if (reportInfo == null) {
                        continue;
                    }
                    b_2.b(TAG, "report tagMap: " + reportInfo.getTagMap() + " extraMap: " + reportInfo.getExtraMap() + " costTimeMap: " + reportInfo.getCostTimeMap());
                    RemoteConfig.getRcProvider().cmtReport(GROUP_ID, reportInfo.getTagMap(), reportInfo.getExtraMap(), reportInfo.getCostTimeMap());
                }
                mReportInfos.clear();
            }
        }, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    private void reportInitCost() {
        // This runs only on the first readConfigCost call. The flag is set even when sdkInitCost
        // is not yet positive, so a cost stored later is never reported.
        if (initCostReported.get()) {
            return;
        }
        initCostReported.set(true);
        Map<String, Long> costTimeMap = new HashMap<>(1);
        Map<String, String> extra = new HashMap<>(4);
        if (sdkInitCost > 0) {
            SafeCalls.put(costTimeMap, COST_SDK_INIT, sdkInitCost);
            SafeCalls.put(extra, TYPE_COST, TYPE_SDK_INIT);
            SafeCalls.put(extra, KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);
            if (initType > -1) {
                SafeCalls.put(extra, TYPE_INIT, String.valueOf(initType));
            }
            Map<String, String> tagMap = new HashMap<>();
            SafeCalls.put(tagMap, "is_process_start_by_user", "" + RemoteConfig.getIsProcessStartByUser());
            addReportBean(tagMap, extra, costTimeMap);
        }
    }

    private void reportReadConfig(boolean useMango, long readFirstCost, long threadCpuCost, String firstConfigKey, int firstConfigNum) {
        Map<String, Long> costTimeMap = new HashMap<>(1);
        Map<String, String> extra = new HashMap<>(7);
        // A negative duration queues nothing; only the debug log below runs.
        if (readFirstCost >= 0) {
            SafeCalls.put(costTimeMap, COST_READ_CONFIG_FIRST, readFirstCost);
            SafeCalls.put(costTimeMap, "threadCpuCostTime", threadCpuCost);
            if (!TextUtils.isEmpty(firstConfigKey)) {
                SafeCalls.put(extra, KEY_FIRST_CONFIG_KEY, firstConfigKey);
            }
            if (initType > -1) {
                SafeCalls.put(extra, TYPE_INIT, String.valueOf(initType));
            }
            SafeCalls.put(extra, TYPE_COST, TYPE_READ_FIRST_CONFIG);
            SafeCalls.put(extra, KEY_FIST_CONFIG_NUM, String.valueOf(firstConfigNum));
            SafeCalls.put(extra, KEY_USE_MANGO, useMango ? "1" : "0");
            SafeCalls.put(extra, KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);

            Map<String, String> tagMap = new HashMap<>();
            // From readConfigCost the number is 1 to 10, so "count" is always tagged.
            if (firstConfigNum >= 0) {
                SafeCalls.put(tagMap, "count", String.valueOf(firstConfigNum));
            }
            SafeCalls.put(tagMap, "is_process_start_by_user", "" + RemoteConfig.getIsProcessStartByUser());
            addReportBean(tagMap, extra, costTimeMap);
        }
        b_2.b(TAG, "reportReadConfig. useMango: %s; initType: %s; sdkInitCost: %sms; readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ", useMango, initType, sdkInitCost, readFirstCost, firstConfigNum, firstConfigKey, threadCpuCost);
    }

    private static void addReportBean(Map<String, String> tagMap, Map<String, String> extra, Map<String, Long> costTimeMap) {
        ReportBean reportBean = new ReportBean();
        reportBean.setTagMap(tagMap);
        reportBean.setExtraMap(extra);
        reportBean.setCostTimeMap(costTimeMap);
        mReportInfos.add(reportBean);
    }

    private final AtomicInteger sample = new AtomicInteger(0);
    /**
     * start is an elapsedRealtime stamp. Trace: sample goes 0 to 1, and the call reports. Calls 2
     * to 100 return early. At 100 the counter resets to 0, the next call increments it to 1 and
     * reports again, so one call in a hundred is measured.
     */
    public synchronized void gatewayCost(long start) {
        if (isDisable()) {
            return;
        }
        if (sample.get() >= 100) {
            sample.set(0);
        }
        // 每100次调用就对调用进行一次统计
        if (sample.incrementAndGet() % 100 != 1) {
            return;
        }
        b_2.b(TAG, "reportGatewayCost: %sms", sample.get());
        reportGatewayCost(start);
    }
    private void reportGatewayCost(long start) {
        Map<String, Long> costTimeMap = new HashMap<>(1);
        // Unlike read records, this is sent immediately with a null tag map rather than queued.
        SafeCalls.put(costTimeMap, COST_GATEWAY, SystemClock.elapsedRealtime() - start);
        Map<String, String> extra = new HashMap<>(2);
        SafeCalls.put(extra, TYPE_COST, TYPE_GATEWAY);
        SafeCalls.put(extra, KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);
        RemoteConfig.getRcProvider().cmtReport(GROUP_ID, null, extra, costTimeMap);
    }

    private synchronized boolean isDisable() {
        // Outside the main process the monitor is always disabled. In the main process, the flag
        // is read once with a default of false and cached, so later changes to it have no effect.
        if (!isMainProcess) {
            return true;
        }
        if (enable == null) {
            enable = RemoteConfig.instance().isFlowControl(AB_REPORT_MANGO_CORE_COST_5510, false);
        }
        return !UnboxGuard.unbox(enable);
    }

}
