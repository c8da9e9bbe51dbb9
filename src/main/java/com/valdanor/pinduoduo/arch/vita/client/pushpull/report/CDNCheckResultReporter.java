/*
 * Turns a CDN check response into one stats event per component under id 91154. The event is
 * tagged isAllow true with the numeric build number, or isAllow false with a check code.
 * reportCdnCheckResults first folds every result entry into one verdict per component, then walks
 * the folded map and hands each component to reportSuccess or reportFailure. Those two only build
 * tag and long maps, log them and pass them to VitaContext's reporter. A component that appears
 * several times in the response still yields exactly one event.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn.CDNCheckResp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CDNCheckResultReporter {
    public static void reportCdnCheckResults(CDNCheckResp cdnCheckResp, boolean autoUpgrade) {
        // Marker kept in map for a component with no usable allowed build number; it is only
        // compared against and is never sent.
        final String INVALID_VERSION = "INVALID_VERSION";
        Map<String, String> map = new HashMap<>();  //comp -> buildNo or INVALID_VERSION
        Map<String, Integer> deniedCodes = new HashMap<>();
        // cdnCheckResp itself is dereferenced, so it must not be null.
        Iterator iterator = NullSafeOps.safeListIterator(cdnCheckResp.objectList);
        while (iterator.hasNext()) {
            CDNCheckResp.CDNCheckCompResult objectInfo = (CDNCheckResp.CDNCheckCompResult) iterator.next();
            // An allowed entry always overwrites, so it also replaces an earlier INVALID_VERSION:
            // A denied and then A allowed with "12" ends as "12" and reports success.
            if (objectInfo.allowDownload) {
                NullSafeOps.safeMapPut(map, objectInfo.compId, objectInfo.buildNo);
            } else {
                String recordedBuildNo = (String) NullSafeOps.safeMapGet(map, objectInfo.compId);
                // A denial marks the component invalid only when no non-empty build number is
                // recorded, so an earlier allowed "12" survives a later denial of the same
                // component.
                if (TextUtils.isEmpty(recordedBuildNo) || TextUtils.equals(INVALID_VERSION, recordedBuildNo)) {
                    NullSafeOps.safeMapPut(map, objectInfo.compId, INVALID_VERSION);
                }
                // Only the last denial code per component is kept: B denied with 5 and then with 7
                // reports a failure with checkCode 7.
                NullSafeOps.safeMapPut(deniedCodes, objectInfo.compId, objectInfo.code);
                Logger.i("Vita.PullPush.CDNCheckResultReporter", "comp : %s, buildNo : %s, is not allowed download, errorCode = %s", objectInfo.compId, objectInfo.buildNo, objectInfo.code);
            }
        }
        for (String compId : map.keySet()) {
            String buildNo = (String) NullSafeOps.safeMapGet(map, compId);
            if (TextUtils.equals(INVALID_VERSION, buildNo)) {
                Integer errorCode = (Integer) NullSafeOps.safeMapGet(deniedCodes, compId);
                // -1 is sent for a failed component when no denial code was recorded for it.
                reportFailure(compId, errorCode == null ? -1 : UnboxGuard.unboxInteger(errorCode), autoUpgrade);
            } else {
                reportSuccess(compId, buildNo, autoUpgrade);
            }
        }
    }

    private static void reportSuccess(String comp, String buildNo, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"compId", CompIdUtils.getCompId(comp));
        NullSafeOps.safeMapPut(tagMap,"isAllow", "true");
        NullSafeOps.safeMapPut(tagMap,"autoUpgrade", String.valueOf(autoUpgrade));
        try {
            // An empty or non-numeric build number throws here; the error is logged and the event
            // is still sent, just without buildNo.
            longMap.put("buildNo", Long.parseLong(buildNo));
        } catch (Exception e) {
            Logger.e("Vita.PullPush.CDNCheckResultReporter", "exception : %s", e);
        }
        Logger.i("Vita.PullPush.CDNCheckResultReporter", "reportSuccess, tagMap : %s, longMap = %s", tagMap, longMap);
        VitaContext.getReporter().onDetailedStats(91154, tagMap, null, null, longMap);
    }

    private static void reportFailure(String comp, long checkCode, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"compId", CompIdUtils.getCompId(comp));
        NullSafeOps.safeMapPut(tagMap,"isAllow", "false");
        NullSafeOps.safeMapPut(tagMap,"autoUpgrade", String.valueOf(autoUpgrade));
        NullSafeOps.safeMapPut(longMap,"checkCode", checkCode);
        Logger.i("Vita.PullPush.CDNCheckResultReporter", "reportFailure, tagMap : %s, longMap = %s", tagMap, longMap);
        VitaContext.getReporter().onDetailedStats(91154, tagMap, null, null, longMap);
    }
}
