/*
 * Forwards vita statistics to the tracker as custom reports. onStats maps two known group names to
 * numeric report ids and drops all others. onDetailedStats adds foreground and startup-stage tags
 * to each report and sends it.
 */
package com.valdanor.station.appinit.core;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.arch.vita.VitaManager.StatsReporter;
import com.valdanor.pinduoduo.startup.StartupComponent;

import java.util.HashMap;
import java.util.Map;

public class VitaReporter implements StatsReporter {
    @Override
    public void onStats(String groupId, Map<String, String> tags, Map<String, String> strs, Map<String, Float> floats, Map<String, Long> longs) {
        Logger.d("Vita.VitaReporter", "report eventName=%s", groupId);
        // Only "component_update_status" and "manual_update" get a report id; any other group is
        // logged at debug level and not reported.
        if (TextUtils.equals("component_update_status", groupId)) {
            onDetailedStats(91991L, tags, strs, floats, longs);
        } else if (TextUtils.equals("manual_update", groupId)) {
            Logger.v("Vita.VitaReporter", "group_id: 10560, tags:%s, strs: %s, floats: %s, longs: %s",
                    tags, strs, floats, longs);
            onDetailedStats(91992L, tags, strs, floats, longs);
        }
    }

    @Override
    public void onDetailedStats(long group, Map<String, String> tags, Map<String, String> strs, Map<String, Float> floats, Map<String, Long> longs) {
        // A null tags map is replaced so the two extra tags have somewhere to go. A non-null map
        // is changed in place, so the caller's map gains vitaIsForeground and vitaStartupStage.
        // strs, floats and longs pass through unchanged and may be null.
        if (tags == null) {
            tags = new HashMap<>();
        }
        NullSafeOps.safeMapPut(tags, "vitaIsForeground",
                String.valueOf(AppStatusManager.isForeground()));
        NullSafeOps.safeMapPut(tags, "vitaStartupStage",
                String.valueOf(StartupComponent.getCurrentStage()));

        CustomReport event = new CustomReport.CustomReportBuilder()
                .setReportId(group)
                .setTags(tags)
                .setExtras(strs)
                .setFloatFields(floats)
                .setLongFields(longs)
                .build();

        ITracker.PMMReport().report(event);
    }
}
