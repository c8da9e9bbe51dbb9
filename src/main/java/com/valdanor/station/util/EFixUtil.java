/*
 * Sends a custom tracking report the first time a hot fix is applied under the current app
 * version. A boolean flag in the efix store, keyed by version, guards it. The report goes out on
 * an IO thread, while the flag is set on the calling thread.
 */
package com.valdanor.station.util;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class EFixUtil {
    private static final String TAG = "EFixUtil";
    /**
     * The key ends with the app version, so a new version reads as unset and reports again.
     */
    private static final String KEY_APPLY_FIX = "key_base_efix_has_apply_fix" + AppInfo.versionName;
    private static final long STATION_EFIX_GROUP_ID = 92251L;

    /**
     * Reports the applied fix once; the reported flag is kept in the efix store.
     */
    public static void eFixApplyReport(String version) {
        Logger.i(TAG, "EFix: test base");
        // Defaults to false, so the first call after install or upgrade goes on to report.
        boolean result = com.android.efix.e.a().getBoolean(KEY_APPLY_FIX, false);
        if (result) {
            Logger.i(TAG, "EFix has report");
            return;
        }
        // Tags carry a fixed event name, and extras carry the given version under "event_key".
        Map<String, String> customDataMap = new HashMap<>();
        com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(customDataMap, "custom_event", "station_biz");
        Map<String, String> eventDataMap = new HashMap<>();
        com.valdanor.pinduoduo.aop_defensor.SafeCalls.put(eventDataMap, "event_key", version);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "eFixApplyReport", () -> {
            CustomReport report = new CustomReport.CustomReportBuilder().setReportId(STATION_EFIX_GROUP_ID).setTags(customDataMap).setExtras(eventDataMap).build();
            ITracker.PMMReport().report(report);
            Logger.i(TAG, "Efix test_base report to pmm");
        });
        // Set without waiting for the IO task, so later calls return early whatever the send's
        // outcome.
        com.android.efix.e.a().putBoolean(KEY_APPLY_FIX, true);
    }
}
