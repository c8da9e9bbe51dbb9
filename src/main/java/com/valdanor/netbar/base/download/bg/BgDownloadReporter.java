/*
 * Sends one download's statistics as a single custom tracking report under a fixed report id. Biz,
 * completion status and fail scene go in as tags. Failure message, file path and URL go in as
 * extras. Cost and file length go in as long fields.
 */
package com.valdanor.netbar.base.download.bg;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

public class BgDownloadReporter {

    /**
     * statInfo must be non-null, since its fields are read directly.
     */
    public static void report(BgDownloadStatInfo statInfo) {
        final HashMap<String, String> stringTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(stringTags, "event", "bg_download");
        NullSafeOps.safeHashMapPut(stringTags, "biz_scene", statInfo.downloadBiz);
        // The int status is turned into text, so an unset status reports as "-1".
        NullSafeOps.safeHashMapPut(stringTags, "status_when_complete", String.valueOf(statInfo.statusWhenComplete));
        NullSafeOps.safeHashMapPut(stringTags, "fail_scene", statInfo.failScene);

        final HashMap<String, String> extraTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(extraTags, "fail_msg", statInfo.failMsg);
        NullSafeOps.safeHashMapPut(extraTags, "file_path", statInfo.filePath);
        NullSafeOps.safeHashMapPut(extraTags, "download_url", statInfo.downloadUrl);

        final HashMap<String, Long> numberTags = new HashMap<>();
        NullSafeOps.safeHashMapPut(numberTags, "download_cost", statInfo.downloadCost);
        NullSafeOps.safeHashMapPut(numberTags, "file_length", statInfo.fileLength);

        CustomReport report = new CustomReport.CustomReportBuilder()
                .setReportId(92272L)
                .setTags(stringTags)
                .setExtras(extraTags)
                .setLongFields(numberTags)
                .build();
        ITracker.PMMReport().report(report);
    }
}
