/*
 * Counts pull triggers: each public method emits one stats event under id 91145 that carries only
 * a pullType tag, one of dailyQuery, pushInValid or fetchLocalEmpty. The three methods differ only
 * in that tag value and in their log text; none sends string or numeric fields.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;

public class PullRequestReporter {
    public static void reportDailyPull() {
        Map<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"pullType", "dailyQuery");
        Logger.i("Vita.PullPush.PullRequestReporter", "reportDailyPull, tagMap : %s", tagMap);
        VitaContext.getReporter().onDetailedStats(91145, tagMap, null, null, null);
    }

    public static void reportPushExceptionPull() {
        Map<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"pullType", "pushInValid");
        Logger.i("Vita.PullPush.PullRequestReporter", "reportPushExceptionPull, tagMap : %s", tagMap);
        VitaContext.getReporter().onDetailedStats(91145, tagMap, null, null, null);
    }

    public static void reportMissLocalPull() {
        Map<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"pullType", "fetchLocalEmpty");
        Logger.i("Vita.PullPush.PullRequestReporter", "reportMissLocalPull, tagMap : %s", tagMap);
        VitaContext.getReporter().onDetailedStats(91145, tagMap, null, null, null);
    }
}
