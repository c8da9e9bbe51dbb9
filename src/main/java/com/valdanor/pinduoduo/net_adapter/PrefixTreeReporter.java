/*
 * Sends prefix-tree timing metrics as custom reports under one report id. reportFindResult records
 * a single lookup with its input path, result and cost, and reportBuildCost records a tree build.
 * Each method puts text values into a string map and numbers into a long map, builds a
 * CustomReport from both, and hands it to the PMM tracker.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class PrefixTreeReporter {

    public static void reportFindResult(String inputPath, String findResult, long findCostTime) {
        Map<String, String> strDataMap = new HashMap<>();
        Map<String, Long> countMap = new HashMap<>();
        // An empty or null input path skips the whole report, so a lookup is never reported
        // without the path it was for; a null findResult is still passed to the map helper.
        if (!TextUtils.isEmpty(inputPath)) {
            NullSafeOps.safeMapPut(strDataMap, "InputPath", inputPath);
            NullSafeOps.safeMapPut(strDataMap, "FindResult", findResult);
            NullSafeOps.safeMapPut(countMap, "FindCostTime", findCostTime);
            CustomReport report = new CustomReport.CustomReportBuilder().setReportId(90891L)
                    .setExtras(strDataMap).setLongFields(countMap).build();
            ITracker.PMMReport().report(report);
        }
    }

    public static void reportBuildCost(boolean isProcessInit, long buildCostTime, long processAliveDuration) {
        Map<String, String> strDataMap = new HashMap<>();
        Map<String, Long> countMap = new HashMap<>();
        NullSafeOps.safeMapPut(strDataMap, "IsProcessInit", String.valueOf(isProcessInit));
        NullSafeOps.safeMapPut(countMap, "BuildCostTime", buildCostTime);
        // Process alive duration is attached only to builds done at process init, and a negative
        // value is left out rather than sent.
        if (isProcessInit && processAliveDuration >= 0) {
            NullSafeOps.safeMapPut(countMap, "ProcessAliveDuration", processAliveDuration);
        }

        Logger.d("NetAdapter.PrefixTreeReporter", "reportStrDataMap:%s, reportCountMap:%s", strDataMap, countMap);
        CustomReport report = new CustomReport.CustomReportBuilder().setReportId(90891L)
                .setExtras(strDataMap).setLongFields(countMap).build();
        ITracker.PMMReport().report(report);
    }
}
