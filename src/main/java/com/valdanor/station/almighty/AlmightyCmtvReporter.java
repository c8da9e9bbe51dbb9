/*
 * Adapts the bridge's metric callbacks to the station reporting pipeline. recordAllMetrics and
 * recordStrings each build a CustomReport from their maps and submit it through the ReportManager
 * singleton. recordLongMetrics and recordFloatMetrics only write a log line, and recordTimings and
 * recordCounts have empty bodies.
 */
package com.valdanor.station.almighty;

import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.report2.ReportBridge;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.station.report.ReportManager;

import java.util.Map;

public class AlmightyCmtvReporter extends ReportBridge {

    @Override
    public void recordTimings(long reportId, long interval, long value) {
    }

    @Override
    public void recordCounts(long reportId, long interval, long value) {
    }

    @Override
    public void recordAllMetrics(long reportId, Map<String, String> stringMap,
                             Map<String, String> dimension,
                             Map<String, Float> metricFloatMap,
                             Map<String, Long> metricLongMap) {
        PLog.i("AlmightyCmtvReporter", "reportStringFloatLongMapWithTags");
        // Field mapping: dimension becomes extras, stringMap becomes tags, and the float and long
        // maps fill their own numeric fields, all under reportId.
        CustomReport customReport =
                new CustomReport.CustomReportBuilder()
                        .setExtras(dimension)
                        .setReportId(reportId)
                        .setTags(stringMap)
                        .setFloatFields(metricFloatMap)
                        .setLongFields(metricLongMap)
                        .build();
        ReportManager.getInstance().submit(customReport);
    }

    @Override
    public void recordStrings(long reportId, Map<String, String> stringMap, Map<String, String> dimension) {
        PLog.i("AlmightyCmtvReporter", "reportStringMapWithTags");
        // Same mapping as recordAllMetrics (dimension to extras, stringMap to tags), but the
        // report carries no numeric fields.
        CustomReport customReport =
                new CustomReport.CustomReportBuilder()
                        .setExtras(dimension)
                        .setTags(stringMap)
                        .setReportId(reportId)
                        .build();
        ReportManager.getInstance().submit(customReport);
    }

    @Override
    public void recordLongMetrics(long reportId, Map<String, String> stringMap, Map<String, String> dimension, Map<String, Long> longMap) {
        // Only a log line is written; no CustomReport is built or submitted from these arguments.
        PLog.i("AlmightyCmtvReporter", "reportStringAndLongMapWithTags");
    }

    @Override
    public void recordFloatMetrics(long reportId, Map<String, String> stringMap, Map<String, String> dimension, Map<String, Float> floatMap) {
        PLog.i("AlmightyCmtvReporter", "reportStringAndFloatMapWithTags");
    }
}
