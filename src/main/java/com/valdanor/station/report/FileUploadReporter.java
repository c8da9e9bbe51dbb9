/*
 * Reports one image or video upload event to ReportManager under its own report id, gated by an
 * AbTest switch. fileType becomes the scene tag and status the event tag; exceptions while
 * building or sending are logged instead of thrown.
 */
package com.valdanor.station.report;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.report.ReportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片/视频上传上报
 */
public class FileUploadReporter {
    public static void reportFileUpload(String fileType, String status, int errorCode, String errorMsg, long dataLength) {
        // When the switch is off, nothing is built, sent or logged.
        if (!AbTest.isTrue("ab_monitor_add_5080", true)) {
            return;
        }
        try {
            Map<String, String> tags = new HashMap<>();
            tags.put("scene", fileType);
            tags.put("event", status);
            // error_code is always sent as its decimal string, including for successful uploads.
            tags.put("error_code", String.valueOf(errorCode));
            
            Map<String, Long> longFields = new HashMap<>();
            // A zero or negative length is left out rather than sent.
            if (dataLength > 0) {
                longFields.put("data_length", dataLength);
            }
            
            Map<String, String> extras = new HashMap<>();
            if (errorMsg != null) {
                extras.put("error_msg", errorMsg);
            }
            
            CustomReport report = new CustomReport.CustomReportBuilder()
                    .setTags(tags)
                    .setLongFields(longFields)
                    .setExtras(extras)
                    .setReportId(92266L)
                    .build();
            ReportManager.getInstance().report(report);
        } catch (Exception e) {
            PLog.e("FileUploadReporter", "reportFileUpload: " + NullSafeOps.getMessage(e));
        }
    }
}
