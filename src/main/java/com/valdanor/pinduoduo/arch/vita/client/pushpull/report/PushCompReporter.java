/*
 * Emits one stats event under id 91148 for each component in the given list. The tags hold the id
 * returned by CompIdUtils.getCompId, the operation and the release status, and the version goes
 * into the string map. reportPushComps only iterates, while singleReport builds, logs and sends
 * each event.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushCompReporter {
    public static void  reportPushComps(List<V3RemoteComponentInfo> compList) {
        Iterator iterator = NullSafeOps.safeListIterator(compList);
        while (iterator.hasNext()) {
            singleReport((V3RemoteComponentInfo) iterator.next());
        }
    }

    private static void singleReport(V3RemoteComponentInfo compInfo) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"compId", CompIdUtils.getCompId(compInfo.componentId));
        // Tag values must be strings, so operation and releaseStatus pass through String.valueOf;
        // the version is sent as a string field instead of a tag.
        NullSafeOps.safeMapPut(tagMap,"operation", String.valueOf(compInfo.operation));
        NullSafeOps.safeMapPut(tagMap,"releaseStatus", String.valueOf(compInfo.releaseStatus));
        NullSafeOps.safeMapPut(stringMap,"version", compInfo.version);
        Logger.i("Vita.PullPush.PushCompReporter", "singleReport, tagMap : %s, stringMap : %s", tagMap, stringMap);
        VitaContext.getReporter().onDetailedStats(91148, tagMap, stringMap, null, null);
    }
}
