/*
 * Finishes a ScanReportData and sends it as one metrics report. Derived fields are computed on the
 * passed object, then its values are split into string, blob, long and float maps keyed by report
 * field names.
 */
package com.valdanor.station.scan_component.activity.stats;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class ScanReportUploader {
    /**
     * Changes reportData in place. It expects startTime to have been set from
     * SystemClock.elapsedRealtime, the same clock used for endTime here.
     */
    public static void report(ScanReportData reportData) {
        reportData.endTime = SystemClock.elapsedRealtime();
        // Duration in seconds, e.g. start 1000 and end 3500 ms give 2.5.
        reportData.costTime = (reportData.endTime - reportData.startTime) * 1.0f / 1000;
        if (!TextUtils.isEmpty(reportData.ocrContent)) {
            reportData.hasOcrContent = true;
        }
        // A missing quit reason is recorded as "back".
        if (TextUtils.isEmpty(reportData.quitReason)) {
            reportData.quitReason = "back";
        }
        // User type 1 maps to "city"; any other type maps to "coDelivery".
        reportData.bizLine = AppSession.getInstance().getUser().getType() == 1
                ? "city" : "coDelivery";
        HashMap<String, String> stringParams = new HashMap<>();
        NullSafeOps.safeMapPut(stringParams, "scene", reportData.scene);
        NullSafeOps.safeMapPut(stringParams, "has_ocr_content", reportData.hasOcrContent ? "1" : "0");
        NullSafeOps.safeMapPut(stringParams, "from_scene", reportData.fromScene);
        NullSafeOps.safeMapPut(stringParams, "quit_reason", reportData.quitReason);
        NullSafeOps.safeMapPut(stringParams, "biz_line", reportData.bizLine);
        NullSafeOps.safeMapPut(stringParams, "error_code", reportData.errorCode);
        HashMap<String, String> blobParams = new HashMap<>();
        NullSafeOps.safeMapPut(blobParams, "ocr_content", reportData.ocrContent);
        NullSafeOps.safeMapPut(blobParams, "scheme", reportData.scheme);
        HashMap<String, Long> longParams = new HashMap<>();
        NullSafeOps.safeMapPut(longParams, "scan_no_result_count", reportData.scanNoResultCount);
        NullSafeOps.safeMapPut(longParams, "photo_no_result_count", reportData.photoNoResultCount);
        NullSafeOps.safeMapPut(longParams, "fail_count", reportData.failCount);
        NullSafeOps.safeMapPut(longParams, "success_count", reportData.successCount);
        HashMap<String, Float> floatParams = new HashMap<>();
        NullSafeOps.safeMapPut(floatParams, "cost_time", reportData.costTime);
        PmmReportUtil.reportPmmAll(92269, stringParams, blobParams, longParams, floatParams);
    }
}
