/*
 * Sends two Vita stats events under the same id 91152, told apart by their "tag" value, each
 * carrying one numeric field.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;

public class UriStatsReporter {

    /**
     * cost_time carries the elapsed milliseconds measured by initUriMap.
     */
    public static void reportInitFinish(long costTime) {
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "tag", "onInitFinish");

        Map<String, Long> fields = new HashMap<>();
        NullSafeOps.safeMapPut(fields, "cost_time", costTime);

        VitaContext.getReporter().onDetailedStats(91152L, tags, null, null, fields);
    }

    /**
     * size carries how many invalid uri rows were queued for deletion.
     */
    public static void reportDeleteHttpUri(long deleteHttpUriCount) {
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "tag", "onDeleteHttpUri");

        Map<String, Long> fields = new HashMap<>();
        NullSafeOps.safeMapPut(fields, "size", deleteHttpUriCount);

        VitaContext.getReporter().onDetailedStats(91152L, tags, null, null, fields);
    }

}
