/*
 * Reports component read failures as detailed stats under one fixed group. Each event is tagged
 * with the normalized component id and an errorType naming the failure, and each is also written
 * as an error log. Main-thread reads are reported only when a flow-control check passes or the
 * build is debuggable. Validation failures carry their message in the string extras, and
 * unreleased-timeouts carry the stack trace there. A component found unreleased at finalize also
 * posts a throwing task in debuggable builds.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;

public class CompReadErrorMonitor {

    private static final String TAG = "Vita.CompReadErrorMonitor";

    private static final long COMPONENT_READ_ERROR_GROUP = 91162;

    public static void onReadInMainThread(String compId) {
        boolean canReport = VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_in_main_thread_6180", true);
        // Debuggable builds report even when the flow-control check fails.
        if (canReport || VitaContext.isDebuggable()) {
            Map<String, String> tagsMap = new HashMap<>();
            // The tag holds the normalized id from CompIdUtils, while the log line below prints
            // the raw id.
            SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
            SafeCalls.put(tagsMap, "errorType", "onReadInMainThread");
            VitaContext.getReporter().onDetailedStats(COMPONENT_READ_ERROR_GROUP, tagsMap, null, null, null);
            // A fresh Throwable is passed only so the log captures the stack of the code that read
            // on the main thread.
            Logger.error(TAG, SafeCalls.formatSafely("onReadInMainThread, compId: %s", compId), new Throwable());
        }
    }

    public static void onReadValidateFail(String compId, String errorMsg) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "errorType", "onReadValidateFail");
        Map<String, String> ext = new HashMap<>();
        // The error message goes into the extras map, not the tags.
        SafeCalls.put(ext, "errorMsg", errorMsg);
        VitaContext.getReporter().onDetailedStats(COMPONENT_READ_ERROR_GROUP, tagsMap, ext, null, null);
        Logger.error(TAG, "onReadError, compId: %s, errorMsg: %s", compId, errorMsg);
    }

    public static void onReadUnReleaseTimeout(String compId, Throwable throwable) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "errorType", "onReadUnReleaseTimeout");
        Map<String, String> ext = new HashMap<>();
        // The whole stack trace is flattened to a string so it fits the String-valued extras map.
        SafeCalls.put(ext, "throwable", Log.getStackTraceString(throwable));
        VitaContext.getReporter().onDetailedStats(COMPONENT_READ_ERROR_GROUP, tagsMap, ext, null, null);
        Logger.error(TAG, SafeCalls.formatSafely("onReadUnReleaseTimeout, compId: %s", compId), throwable);
    }

    public static void onReadUnReleaseWhenFinalize(String compId) {
        if (VitaContext.isDebuggable()) {
            // debug阶段发现未释放的组件, 则直接crash
            ThreadPoolManager.getInstance().post(ThreadBiz.BS, "CompReadErrorMonitor#onReadUnReleaseWhenFinalize", () -> {
                throw new RuntimeException(SafeCalls.formatSafely("detect VitaComp of: %s did not release", compId));
            });
        }
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "errorType", "onReadUnReleaseWhenFinalize");
        VitaContext.getReporter().onDetailedStats(COMPONENT_READ_ERROR_GROUP, tagsMap, null, null, null);
        Logger.error(TAG, "onReadUnReleaseWhenFinalize, compId: %s", compId);
    }
}
