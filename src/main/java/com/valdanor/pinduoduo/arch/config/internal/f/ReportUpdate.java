/*
 * Sends immediate stats events for the request-and-save cycle of AB or experiment data, picking
 * the event id from the isAb flag through getReportId. Each method builds a string map with an
 * event name and, for some events, a long map of times. It logs them with the isAb flag and passes
 * both to ReportUtils.immediatelyReport. Only reportUpdateFail fills the second string map.
 * reportSaveSuccess computes its durations itself from SystemClock.elapsedRealtime.
 */
package com.valdanor.pinduoduo.arch.config.internal.f;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.Map;

/**
 * AB / Exp 更新过程的上报工具类
 */
public class ReportUpdate {

    public static void reportPerceive(boolean isAb, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of("event", "perceive_version")
                .put("perceiveType", perceiveType)
                .getMap();

        Logger.i("PinRC.ReportUpdate", "reportPerceive map: " + strMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getReportId(isAb), strMap, null, null);
    }

    /**
     * Carries only the event name, with no perceiveType or retry flag.
     */
    public static void reportSaveStart(boolean isAb) {
        Map<String, String> strMap = MapBuilder.of("event", "save_start")
                .getMap();

        Logger.i("PinRC.ReportUpdate", "reportSaveStart tagMap: " + strMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getReportId(isAb), strMap, null, null);
    }

    // 开始请求
    public static void reportUpdateStart(boolean isAb, String perceiveType, long startTime, boolean isRetry, String retryReason, String frozenTime, boolean useSystemCall) {
        Map<String, String> strMap = MapBuilder.of("event", "request_start")
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry))
                .put("frozen_time",frozenTime)
                .put("use_system_call", String.valueOf(useSystemCall))
                .getMap();

        // TextUtils.isEmpty treats null and "" alike, so retry_reason is left out, not sent blank,
        // when there is no reason.
        if (!TextUtils.isEmpty(retryReason)) {
            NullSafeOps.safeMapPut(strMap, "retry_reason", retryReason);
        }
        Map<String, Long> longMap = MapBuilder.of("startTime", startTime)
                .getMap();

        Logger.i("PinRC.ReportUpdate", "reportUpdateStart map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getReportId(isAb), strMap, null, longMap);
    }

    // 请求成功
    public static void reportUpdateSuccess(boolean isAb, String perceiveType, long requestTime, boolean isRetry, boolean useSystemCall) {
        Map<String, String> strMap = MapBuilder.of("event", "request_succ")
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry))
                .put("use_system_call", String.valueOf(useSystemCall))
                .getMap();
        Map<String, Long> longMap = MapBuilder.of("requestTime", requestTime)
                .getMap();
        Logger.i("PinRC.ReportUpdate", "reportUpdateSuccess map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getReportId(isAb), strMap, null, longMap);
    }

    // 请求失败
    public static void reportUpdateFail(boolean isAb, String perceiveType, String errorMessage, String failType, boolean useSystemCall) {
        // The failure event is named update_fail, not request_fail. The message goes in a separate
        // map passed as the second argument, while failType stays with the tags.
        Map<String, String> strMap = MapBuilder.of("event", "update_fail")
                .put("failReasonType", failType)
                .put("perceiveType", perceiveType)
                .put("use_system_call", String.valueOf(useSystemCall))
                .getMap();
        Map<String, String> errorMap = MapBuilder.of("failReasonMsg", errorMessage)
                .getMap();
        Logger.i("PinRC.ReportUpdate", "reportUpdateFail map: " + strMap + " strMap:" + errorMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getReportId(isAb), strMap, errorMap, null);
    }

    private static long getReportId(boolean isAb) {
        // true maps to 10864L and false to 10867L; every method in this class routes its event
        // through here.
        return isAb ? 10864L : 10867L;
    }

    // 同步结束
    public static void reportSaveSuccess(boolean isAb, long updateRequestTime,
                                         long requestSuccessTime, long saveSuccessTime, long requestStartTime,
                                         long saveStartTime, long fromVersion, long toVersion,
                                         boolean forceDiff, String perceiveType, boolean isRetry) {
        Map<String, String> strMap = MapBuilder.of("event", "save_succ")
                .put("isDiff", String.valueOf(forceDiff))
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry))
                .getMap();

        // Read once so all three durations share the same end point. saveStartTime,
        // requestSuccessTime and saveSuccessTime must come from SystemClock.elapsedRealtime for
        // the differences to hold. For example, saveStartTime 5000 with a current reading of 5300
        // gives a saveTime of 300 ms.
        long savedTime = SystemClock.elapsedRealtime();
        // updateRequestTime and requestStartTime pass through unchanged as startTime and
        // requestTime. The versions travel as longs in this map, not as strings.
        Map<String, Long> longMap = MapBuilder.of("saveTime", savedTime - saveStartTime)
                .put("startTime", updateRequestTime)
                .put("updateFinishTime", savedTime - requestSuccessTime)
                .put("perceiveUpdateFinishTime", savedTime - saveSuccessTime)
                .put("requestTime", requestStartTime)
                .put("oldVersion", fromVersion)
                .put("newVersion", toVersion)
                .getMap();

        Logger.i("PinRC.ReportUpdate", "reportSaveSuccess map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getReportId(isAb), strMap, null, longMap);
    }
}
