/*
 * Sends upgrade download events to the tracker under one report id, as a string map. It carries
 * the event name or code and the target build number, internal number and version. reportDownload
 * runs only when its experiment flag is on and maps the event enum to a name. reportDownloadBegin
 * always runs and adds the result string of the begin request.
 */
package com.valdanor.app_upgrade;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.report.UpgradeEvent;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;

import java.util.HashMap;
import java.util.Map;

public class UpgradeReporter {
    public static void reportDownload(UpgradeEvent event, AppUpgradeInfo upgradeInfo) {
        // The flag defaults to false, so nothing is sent unless the experiment turns it on.
        if (!AbTest.instance().isFlowControl("ab_upgrade_report_app_download_5220", false)) {
            return;
        }
        Map<String, String> appInfo = new HashMap<>();
        NullSafeOps.safeMapPut(appInfo, "event", getEventName(event));
        NullSafeOps.safeMapPut(appInfo, "downloadType", "IrisDownloadApp");
        NullSafeOps.safeMapPut(appInfo, "code", String.valueOf(event.code));
        NullSafeOps.safeMapPut(appInfo, "to_build_no", String.valueOf(upgradeInfo.buildNo));
        NullSafeOps.safeMapPut(appInfo, "to_internal_no", String.valueOf(upgradeInfo
                .internalNo));
        NullSafeOps.safeMapPut(appInfo, "to_version", upgradeInfo.version);
        // Both methods use the same report id, so records are told apart by their "event" field.
        TrackerReporter.report(10295L, null, appInfo, null, null);
    }
    //上报下载开始请求的结果
    public static void reportDownloadBegin(UpgradeEvent event, AppUpgradeInfo upgradeInfo,String result) {
        // Not gated by the experiment flag, unlike reportDownload. The event name is fixed, and
        // only the code comes from the enum.
        Map<String, String> appInfo = new HashMap<>();
        NullSafeOps.safeMapPut(appInfo, "event", "download_begin_api");
        NullSafeOps.safeMapPut(appInfo, "code", String.valueOf(event.code));
        NullSafeOps.safeMapPut(appInfo, "to_build_no", String.valueOf(upgradeInfo.buildNo));
        NullSafeOps.safeMapPut(appInfo, "to_internal_no", String.valueOf(upgradeInfo.internalNo));
        NullSafeOps.safeMapPut(appInfo, "to_version", upgradeInfo.version);
        NullSafeOps.safeMapPut(appInfo,"result",result);
        TrackerReporter.report(10295L, null, appInfo, null, null);
    }

    /**
     * Only the three download events have names. A null event or any other constant yields an
     * empty string, which is still put into the map.
     */
    private static String getEventName(UpgradeEvent reportEvent) {
        String eventName = "";
        if (reportEvent == null) {
            return eventName;
        }
        switch (reportEvent) {
            case DownloadBegin:
                eventName = "download_start";
                break;
            case DownloadFail:
                eventName = "download_fail";
                break;
            case DownloadOk:
                eventName = "download_succ";
                break;
            default:
                break;
        }
        return eventName;
    }
}
