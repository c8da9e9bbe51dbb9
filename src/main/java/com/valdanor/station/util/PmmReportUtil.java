/*
 * Wraps custom metric reporting: each report method builds a CustomReport from tag, string-extra,
 * long and float maps plus a group id, and hands it to ReportManager. reportPmm is the path for
 * string data and the only one that adds a platform extra. The error helpers and reportLowMemory
 * all use group 90232, told apart by their event tag, and reportLowMemory does its storage check
 * in a thread-pool task.
 */
package com.valdanor.station.util;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.device.StorageUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.report.ReportManager;

import java.util.HashMap;
import java.util.Map;

public class PmmReportUtil {

    public static void reportPmm(int groupId, Map<String, String> tagsMap, Map<String, String> extrasMap) {
        Logger.i("PmmReportUtil", "groupId:" + groupId + ", tagsMap:" + tagsMap + ", extrasMap:" + extrasMap);
        // This writes into the caller's extras map, so that map must be mutable. The value is
        // "PDA" when AppInfo.isPda() is true and "Android" otherwise.
        NullSafeOps.safeMapPut(extrasMap, "platform", AppInfo.isPda() ? "PDA" : "Android");
        CustomReport pmmReportModel = new CustomReport.CustomReportBuilder()
                .setExtras(extrasMap)
                .setTags(tagsMap)
                .setReportId(groupId)
                .build();
        ReportManager.getInstance().report(pmmReportModel);
    }

    /**
     * Carries only float fields and tags, with no string extras and no platform entry.
     */
    public static void reportPmmFloat(int groupId, Map<String, String> tagsMap, Map<String, Float> floatMap) {
        Logger.i("PmmReportUtil", "groupId:" + groupId + ", tagsMap: " + tagsMap + ", floatMap: " + floatMap);
        CustomReport pmmReportModel = new CustomReport.CustomReportBuilder()
                .setFloatFields(floatMap)
                .setTags(tagsMap)
                .setReportId(groupId)
                .build();
        ReportManager.getInstance().report(pmmReportModel);
    }

    /**
     * Sets all four maps at once but, unlike reportPmm, does not add the platform extra.
     */
    public static void reportPmmAll(int groupId, Map<String, String> tagsMap, Map<String, String> extrasMap, Map<String, Long> longMap, Map<String, Float> floatMap) {
        Logger.i("PmmReportUtil", "groupId:" + groupId + ", tagsMap:" + tagsMap + ", extrasMap:" + extrasMap + ", longMap:" + longMap + ", floatMap:" + floatMap);
        CustomReport pmmReportModel = new CustomReport.CustomReportBuilder()
                .setExtras(extrasMap)
                .setTags(tagsMap)
                .setFloatFields(floatMap)
                .setLongFields(longMap)
                .setReportId(groupId)
                .build();
        ReportManager.getInstance().report(pmmReportModel);
    }

    /**
     * 上报内存不足情况
     */
    public static void reportLowMemory() {
        // Runs on the Tool thread pool, so the storage query stays off the calling thread and this
        // method returns at once.
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "PmmReportUtil#reportLowMemory", new Runnable() {
            @Override
            public void run() {
                long[] memory = StorageUtils.getStorageStats();
                // Index 1 is read as the remaining amount, so a result with fewer than two entries
                // ends the task without a report.
                if (memory.length <= 1) {
                    return;
                }
                long remainMemory = NullSafeOps.safeLongArrayGet(memory, 1);
                Logger.i("PmmReportUtil", "remainMemory:" + remainMemory);
                // A report is sent only when the value is positive and below 100 * 1024 * 1024 =
                // 104857600, so zero and negative results are skipped.
                if (remainMemory > 0 && remainMemory < 100 * 1024 * 1024) {
                    HashMap<String, String> tagsMap = new HashMap<>();
                    NullSafeOps.safeMapPut(tagsMap, "event", "low_memory");
                    HashMap<String, String> extrasMap = new HashMap<>();
                    NullSafeOps.safeMapPut(extrasMap, "version", AppInfo.getBuildName());
                    NullSafeOps.safeMapPut(extrasMap, "internal_no", "" + Foundation.getInstance().getAppTools().getInternalNo());
                    NullSafeOps.safeMapPut(extrasMap, "remain_memory", "" + remainMemory);
                    reportPmm(90232, tagsMap, extrasMap);
                }
            }
        });
    }

    /**
     * 上报错误信息
     * @param event 事件名称
     * @param errorMsg 错误信息
     * @param errorCode 错误码
     */
    public static void reportError(String event, String errorMsg, int errorCode) {
        HashMap<String, String> tagsMap = new HashMap<>();
        // A null event or message becomes an empty string. The code goes into the extras as text,
        // e.g. -1 becomes "-1".
        NullSafeOps.safeMapPut(tagsMap, "event", event == null ? "" : event);
        HashMap<String, String> extrasMap = new HashMap<>();
        NullSafeOps.safeMapPut(extrasMap, "error_msg", errorMsg == null ? "" : errorMsg);
        NullSafeOps.safeMapPut(extrasMap, "error_code", "" + errorCode);
        reportPmm(90232, tagsMap, extrasMap);
    }

    /**
     * 上报错误信息（带额外参数）
     * @param event 事件名称
     * @param errorMsg 错误信息
     * @param errorCode 错误码
     * @param tagsMap 标签Map
     * @param extrasMap 额外参数Map
     * @param longMap 长整型参数Map
     * @param floatMap 浮点型参数Map
     */
    public static void reportErrorWithExtras(String event, String errorMsg, int errorCode, 
                                           Map<String, String> tagsMap, Map<String, String> extrasMap,
                                           Map<String, Long> longMap, Map<String, Float> floatMap) {
        // Puts event, error_msg and error_code into the caller's maps, so those maps must be
        // mutable and stay changed after the call.
        NullSafeOps.safeMapPut(tagsMap, "event", event == null ? "" : event);
        NullSafeOps.safeMapPut(extrasMap, "error_msg", errorMsg == null ? "" : errorMsg);
        NullSafeOps.safeMapPut(extrasMap, "error_code", "" + errorCode);
        reportPmmAll(90232, tagsMap, extrasMap, longMap, floatMap);
    }

    /**
     * 上报错误码信息
     * @param event 事件名称
     * @param errorWhat 错误码what
     * @param errorExtra 错误码extra
     */
    public static void reportErrorCodes(String event, int errorWhat, int errorExtra) {
        HashMap<String, String> tagsMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagsMap, "event", event == null ? "" : event);
        // Unlike reportError, both codes go into the tags. The extras map passed on is empty, and
        // reportPmm adds only the platform entry to it.
        NullSafeOps.safeMapPut(tagsMap, "error_what", String.valueOf(errorWhat));
        NullSafeOps.safeMapPut(tagsMap, "error_extra", String.valueOf(errorExtra));
        reportPmm(90232, tagsMap, new HashMap<String, String>());
    }
}
