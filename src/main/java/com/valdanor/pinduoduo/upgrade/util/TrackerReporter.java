/*
 * Builds a CustomReport from a report id and four maps and sends it through the tracker's PMM
 * reporter; ApkArchUtil passes null for the maps it does not fill.
 */
package com.valdanor.pinduoduo.upgrade.util;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;

import java.util.Map;

public class TrackerReporter {

    public static void report(long reportId, Map<String, String> tags, Map<String, String> extras,
                              Map<String, Long> longFields, Map<String, Float> floatFields) {
        CustomReport report = new CustomReport.CustomReportBuilder()
                .setReportId(reportId)
                .setTags(tags)
                .setExtras(extras)
                .setLongFields(longFields)
                .setFloatFields(floatFields)
                .build();
        ITracker.PMMReport().report(report);
    }
}
