/*
 * Sends the lifecycle events of a remote update round: a new version being perceived, the request
 * starting, succeeding or failing, and the save starting and succeeding. Each method builds string
 * tags with an "event" name, logs them and reports them at once. The group id comes from
 * getGroupId, so AB updates and config updates land in separate groups. The methods keep no state
 * and can be called in any order.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.Map;

public class ReportUpdate {

    private static final String TAG = "Apollo.ReportUpdate";
    private static final long ABGROUPID = 10864;
    private static final long CONFIG_GROUP_ID = 10867;

    public static void reportPerceive(boolean isAb, String perceiveType) {
        Map<String, String> strMap = Maps.create("event", "perceive_version").put("perceiveType", perceiveType).map();
        Logger.info(TAG, "reportPerceive map: " + strMap + " isAb: " + isAb);
        long groupId = getGroupId(isAb);
        ReportUtils.immediatelyReport(groupId, strMap, null, null);
    }

    public static void reportSaveStart(boolean isAb) {
        Map<String, String> stringMap = Maps.create("event", "save_start").map();
        Logger.info(TAG, "reportSaveStart tagMap: " + stringMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getGroupId(isAb), stringMap, null, null);
    }

    public static void reportSaveSuccess(boolean isAb, long startTime, long updateFinishTime, long perceiveUpdateFinishTime, long requestTime,
                                         long saveStartTime, long oldVersion, long newVersion, boolean isDiff, String perceiveType, boolean isRetry) {
        // The booleans are stored as the strings "true" or "false" so they fit in the string tag
        // map.
        Map<String, String> strMap = Maps.create("event", "save_succ").put("isDiff", String.valueOf(isDiff)).put("perceiveType", perceiveType).put("is_retry", String.valueOf(isRetry)).map();
        // All three durations below are measured against this moment, so the caller's timestamps
        // must also come from SystemClock.elapsedRealtime.
        long saveFinishTime = SystemClock.elapsedRealtime();
        // For example, a saveStartTime of 1000 and a current time of 1250 give a saveTime of 250.
        // startTime, requestTime and both versions are passed through unchanged.
        Map<String, Long> longMap = Maps.create("saveTime", saveFinishTime - saveStartTime).put("startTime", startTime).put("updateFinishTime", saveFinishTime - updateFinishTime).put("perceiveUpdateFinishTime", saveFinishTime - perceiveUpdateFinishTime).put("requestTime", requestTime).put("oldVersion", oldVersion).put("newVersion", newVersion).map();
        Logger.info(TAG, "reportSaveSuccess map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getGroupId(isAb), strMap, null, longMap);
    }

    public static void reportUpdateStart(boolean isAb, String perceiveType, long startTime, boolean isRetry, String retryReason) {
        Map<String, String> strMap = Maps.create("event", "request_start").put("perceiveType", perceiveType).put("is_retry", String.valueOf(isRetry)).map();
        // The retry_reason tag is added only when a reason is given, so an empty or null reason
        // leaves no such tag.
        if (!TextUtils.isEmpty(retryReason)) {
            SafeCalls.put(strMap, "retry_reason", retryReason);
        }
        Map<String, Long> longMap = Maps.create("startTime", startTime).map();
        Logger.info(TAG, "reportUpdateStart map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getGroupId(isAb), strMap, null, longMap);
    }

    public static void reportUpdateSuccess(boolean isAb, String perceiveType, long requestTime, boolean isRetry) {
        Map<String, String> strMap = Maps.create("event", "request_succ").put("perceiveType", perceiveType).put("is_retry", String.valueOf(isRetry)).map();
        Map<String, Long> longMap = Maps.create("requestTime", requestTime).map();
        Logger.info(TAG, "reportUpdateSuccess map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getGroupId(isAb), strMap, null, longMap);
    }

    public static void reportUpdateFail(boolean isAb, String perceiveType, String reason, String failReasonType) {
        Map<String, String> strMap = Maps.create("event", "update_fail").put("failReasonType", failReasonType).put("perceiveType", perceiveType).map();
        // The free-form reason goes in the third argument rather than in the tags, while
        // failReasonType stays a tag.
        Map<String, String> reasonStrMap = Maps.create("failReasonMsg", reason).map();
        Logger.info(TAG, "reportUpdateFail map: " + strMap + " strMap:" + reasonStrMap + " isAb: " + isAb);
        ReportUtils.immediatelyReport(getGroupId(isAb), strMap, reasonStrMap, null);
    }

    /**
     * true selects ABGROUPID (10864) and false selects CONFIG_GROUP_ID (10867).
     */
    private static long getGroupId(boolean isAb) {
        return isAb ? ABGROUPID : CONFIG_GROUP_ID;
    }
}
