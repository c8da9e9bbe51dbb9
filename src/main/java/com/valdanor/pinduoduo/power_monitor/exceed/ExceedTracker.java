/*
 * Turns one breach, plus its window's thresholds, into a custom metrics report and sends it
 * through the app's tracker. Thresholds travel as long fields, while the type, the name and the
 * JSON-encoded detail map travel as string tags.
 */
package com.valdanor.pinduoduo.power_monitor.exceed;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class ExceedTracker {

    public Map<String, String> buildExceedParams(ExceedInfoData.ExceedInfo exceedInfo) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "exceed_type", exceedInfo.getExceedType());
        NullSafeOps.safeMapPut(params, "exceed_name", exceedInfo.getExceedName());
        // The detail map is serialized to a JSON string because this tag map holds only strings.
        NullSafeOps.safeMapPut(params, "detail_list", JSONFormatUtils.toJson(exceedInfo.getExceedDetailList()));
        return params;
    }

    /**
     * Widens each int threshold to long to fit the long-field map; the time threshold stays in
     * seconds.
     */
    public Map<String, Long> buildThresholdParams(ExceedInfoData exceedInfoData) {
        HashMap<String, Long> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "rate", (long) exceedInfoData.rate);
        NullSafeOps.safeMapPut(params, "alarm_cnt_threshold", (long) exceedInfoData.alarmCntThreshold);
        NullSafeOps.safeMapPut(params, "wakelock_cnt_threshold", (long) exceedInfoData.wakelockCntThreshold);
        NullSafeOps.safeMapPut(params, "wakelock_time_threshold", (long) exceedInfoData.wakelockTimeThreshold);
        return params;
    }

    /**
     * Builds a new report on each call with a fixed report id; nothing is kept between calls.
     */
    public void report(ExceedInfoData exceedInfoData, ExceedInfoData.ExceedInfo exceedInfo) {
        CustomReport report = new CustomReport.CustomReportBuilder().setReportId(91442L)
                .setLongFields(buildThresholdParams(exceedInfoData))
                .setTags(buildExceedParams(exceedInfo))
                .build();
        ITracker.PMMReport().send(report);
    }
}
