/*
 * Reports file-lock statistics to the Vita reporter and to the log. track sends how long a lock
 * took, and trackTimeout sends the stack trace of a failed wait. Both tag the event with the lock
 * file's name (not its path) and the lock type, and carry the business key as a value. Each uses
 * its own numeric stat id, so the two kinds of event stay apart. No state is shared: every call
 * builds fresh maps.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VLockMonitor {

    private static final String TAG = "Vita.VLockMonitor";

    public static void track(File lockFile, String lockType, String bizKey, long lockCostMs) {
        Map<String, String> tags = new HashMap<>();
        SafeCalls.put((Map) tags, "lockFile", (Object) lockFile.getName());
        SafeCalls.put((Map) tags, "lockType", (Object) lockType);
        Map<String, String> values = new HashMap<>();
        SafeCalls.put((Map) values, "biz", (Object) bizKey);
        Map<String, Float> metrics = new HashMap<>();
        // The long is widened to float because the metrics map holds Float values, so 1500 ms is
        // sent as 1500.0f. Values above 16,777,216 may round.
        SafeCalls.put((Map) metrics, "lockCostMs", (Object) java.lang.Float.valueOf((float) lockCostMs));
        VitaContext.getReporter().onDetailedStats(91163, tags, values, metrics, null);
        Logger.info(TAG, "trackLock, lockFile: %s, lockType: %s, biz: %s lockCostMs: %s",
                lockFile.getName(), lockType, bizKey, lockCostMs);
    }

    public static void trackTimeout(File lockFile, String lockType, String bizKey, Throwable t) {
        Map<String, String> tags = new HashMap<>();
        SafeCalls.put((Map) tags, "lockFile", (Object) lockFile.getName());
        SafeCalls.put((Map) tags, "lockType", (Object) lockType);
        Map<String, String> values = new HashMap<>();
        // The whole stack trace goes in as a plain value rather than a tag.
        SafeCalls.put((Map) values, "throwable", (Object) Log.getStackTraceString(t));
        SafeCalls.put((Map) values, "biz", (Object) bizKey);
        // Metrics are null here because a timeout has no duration to report.
        VitaContext.getReporter().onDetailedStats(91164, tags, values, null, null);
        Logger.error(TAG, SafeCalls.formatSafely("trackLockTimeout, lockFile: %s, lockType: %s, biz: %s", lockFile.getName(), lockType, bizKey), t);
    }
}
