/*
 * Reports file-lock activity as stats events: trackLock sends each lock operation's cost under id
 * 91163, and trackLockTimeout sends a stuck operation's stack text under id 91164. Both tag the
 * event with the lock file's name and the operation type, and put the biz label in props.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.File;
import java.util.HashMap;

public class LockMonitor {
    public static void trackLock(File file, String lockType, String biz, long lockCostMs) {
        long cmd = 91163L;
        HashMap<String, String> tags = new HashMap<>();
        // Only the file name is tagged, so lock files with the same name in different directories
        // share tag values.
        NullSafeOps.safeMapPut(tags, "lockFile", file.getName());
        NullSafeOps.safeMapPut(tags, "lockType", lockType);
        HashMap<String, String> props = new HashMap<>();
        NullSafeOps.safeMapPut(props, "biz", biz);
        HashMap<String, Float> map = new HashMap<>();
        // Cost goes as a float in the fourth argument, e.g. 12 ms becomes 12.0.
        NullSafeOps.safeMapPut(map, "lockCostMs", (float) lockCostMs);
        VitaContext.getReporter().onDetailedStats(cmd, tags, props, map, null);
        Logger.i("Vita.VLockMonitor", "trackLock, lockFile: %s, lockType: %s, biz: %s lockCostMs: %s", file.getName(), lockType, biz, lockCostMs);
    }

    public static void trackLockTimeout(File file, String lockType, String biz, Throwable throwable) {
        long cmd = 91164L;
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "lockFile", file.getName());
        NullSafeOps.safeMapPut(tags, "lockType", lockType);
        HashMap<String, String> props = new HashMap<>();
        // The throwable is flattened to stack-trace text so it fits the string props map.
        NullSafeOps.safeMapPut(props, "throwable", Log.getStackTraceString(throwable));
        NullSafeOps.safeMapPut(props, "biz", biz);
        VitaContext.getReporter().onDetailedStats(cmd, tags, props, null, null);
        Logger.e("Vita.VLockMonitor", SafeCalls.formatSafely("trackLockTimeout, lockFile: %s, lockType: %s, biz: %s", file.getName(), lockType, biz), throwable);
    }
}
