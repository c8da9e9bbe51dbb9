/*
 * Records push outcomes as stats events under id 91153. The isValid tag is true or false, and the
 * long map carries both the local and the pushed user sequence numbers. reportPushResponse reads
 * the sequence from the push response and always reports success, while reportPushUpdateFailure
 * takes both numbers directly and reports isValid false.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushResp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;

public class PushResultReporter {
    public static void reportPushResponse(long localUserSeq, PushResp pushResp) {
        // No comparison happens here: every response passed in is recorded with isValid true, and
        // pushResp must not be null.
        long pushUserSeq = pushResp.getUserSeq();
        reportPushSuccess(localUserSeq, pushUserSeq);
    }

    public static void reportPushUpdateFailure(long localUserSeq, long pushUserSeq) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"isValid", "false");
        // The same two longs are sent in the success event, so the two cases differ only by the
        // isValid tag.
        NullSafeOps.safeMapPut(longMap,"localUserSeq", localUserSeq);
        NullSafeOps.safeMapPut(longMap,"pushUserSeq", pushUserSeq);
        Logger.i("Vita.PullPush.PushResultReporter", "reportPushUpdateFailure, tagMap : %s, longMap : %s", tagMap, longMap);
        VitaContext.getReporter().onDetailedStats(91153, tagMap, null, null, longMap);
    }


    private static void reportPushSuccess(long localUserSeq, long pushUserSeq) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap,"isValid", "true");
        NullSafeOps.safeMapPut(longMap,"localUserSeq", localUserSeq);
        NullSafeOps.safeMapPut(longMap,"pushUserSeq", pushUserSeq);
        Logger.i("Vita.PullPush.PushResultReporter", "reportPushSuccess, tagMap : %s, longMap : %s", tagMap, longMap);
        VitaContext.getReporter().onDetailedStats(91153, tagMap, null , null, longMap);
    }
}
