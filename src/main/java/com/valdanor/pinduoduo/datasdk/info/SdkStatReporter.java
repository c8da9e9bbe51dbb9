package com.valdanor.pinduoduo.datasdk.info;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;

import java.util.Map;

/**
 * Sends the chat SDK's statistics (for example the database migration's outcome and timings) as a
 * custom report under the given report id.
 */
public class SdkStatReporter {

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
