/*
 * Static reporters for failures found while reading a component: a read on the main thread, a
 * validation failure, a read left unreleased past a timeout, and one still unreleased at
 * finalization. Each builds a tags map holding the comp id normalized by CompIdUtils and an
 * errorType string, sometimes adds a props map, sends them under the shared stats id 91162 and
 * logs at error level. Only the main-thread report is gated, and only the finalize report can
 * throw.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;

public class CompReadErrorMonitor {
    public static void reportReadInMainThread(String compId) {
        // Reporting happens only when this flow-control check returns true or the build is
        // debuggable; otherwise the call does nothing.
        boolean crashWhenReadInMainThread = VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_in_main_thread_6180", true);
        if (crashWhenReadInMainThread || VitaContext.isDebuggable()) {
            HashMap<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
            NullSafeOps.safeMapPut(tags, "errorType", "onReadInMainThread");
            VitaContext.getReporter().onDetailedStats(91162L, tags, null, null, null);
            // The fresh Throwable carries the caller's stack, so the log shows where the
            // main-thread read happened.
            Logger.e("Vita.CompReadErrorMonitor", SafeCalls.formatSafely("onReadInMainThread, compId: %s", compId), new Throwable());
        }
    }

    /**
     * Unlike the main-thread report, this one runs unconditionally and adds errorMsg as a prop.
     */
    public static void reportReadValidateFail(String compId, String errorMsg) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tags, "errorType", "onReadValidateFail");
        HashMap<String, String> props = new HashMap<>();
        NullSafeOps.safeMapPut(props, "errorMsg", errorMsg);
        VitaContext.getReporter().onDetailedStats(91162L, tags, props, null, null);
        // Logger.e gets the format arguments directly here, while the other reports pre-format
        // with SafeCalls.formatSafely.
        Logger.e("Vita.CompReadErrorMonitor", "onReadError, compId: %s, errorMsg: %s", compId, errorMsg);
    }

    public static void reportReadUnReleaseTimeout(String compId, Throwable throwable) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tags, "errorType", "onReadUnReleaseTimeout");
        HashMap<String, String> props = new HashMap<>();
        // The throwable is flattened to its stack-trace text so it fits the string props map.
        NullSafeOps.safeMapPut(props, "throwable", Log.getStackTraceString(throwable));
        VitaContext.getReporter().onDetailedStats(91162L, tags, props, null, null);
        Logger.e("Vita.CompReadErrorMonitor", SafeCalls.formatSafely("onReadUnReleaseTimeout, compId: %s", compId), throwable);
    }

    public static void reportReadUnReleaseWhenFinalize(String compId) {
        if (VitaContext.isDebuggable()) {
            // In debuggable builds the RuntimeException from throwUnreleased is thrown inside an
            // IO task, not here, so this method returns normally and the report below still runs.
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompReadErrorMonitor#onReadUnReleaseWhenFinalize", () -> {
                throwUnreleased(compId);
            });
        }
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tags, "errorType", "onReadUnReleaseWhenFinalize");
        VitaContext.getReporter().onDetailedStats(91162L, tags, null, null, null);
        Logger.e("Vita.CompReadErrorMonitor", "onReadUnReleaseWhenFinalize, compId: %s", compId);
    }

    private static void throwUnreleased(String compId) {
        throw new RuntimeException(SafeCalls.formatSafely("detect VitaComp of: %s did not release", compId));
    }
}
