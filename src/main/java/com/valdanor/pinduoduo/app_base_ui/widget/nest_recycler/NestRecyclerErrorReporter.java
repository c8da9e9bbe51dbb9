/*
 * Reports exceptions caught by the nested recycler widgets. Each of two flags, or a debuggable
 * build, turns on one channel. One channel is a tracker event carrying the flattened stack trace.
 * The other is a log line plus a handled-crash report.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

import java.util.HashMap;
import java.util.Map;

public class NestRecyclerErrorReporter {
    public static void report(String eventName, Map<String, String> tags, Exception e) {
        // With the flag off in a release build, nothing is tracked.
        if (AbTest.instance().isFlowControl("ab_enable_report_tracker_5310", false)
                || NewAppConfig.debuggable()) {
            // A caller's non-null map is written into directly and gains the stack entry.
            if (tags == null) {
                tags = new HashMap<>();
            }
            StringBuilder stackBuilder = new StringBuilder();
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                // Every frame is appended to one value, so all frames stay under one key.
                stackBuilder.append(stackTraceElement.toString()).append('\n');

            }
            NullSafeOps.safeMapPut(tags, "ParentProductListView:", stackBuilder.toString());

            // The event name becomes the error message, and the tags map, including the stack, is
            // the payload.
            ITracker.error().module(30003).errorCode(200910).errorMsg(eventName).payload(tags).track();
        }
        // 上报到Rhino平台
        if (AbTest.instance().isFlowControl("ab_enable_tracker_rhino_610", false) || NewAppConfig.debuggable()) {
            if (e != null)
                Logger.e("ParentProductListView", NullSafeOps.safeExceptionMessage(e));
            CrashPlugin.getInstance().reportAopHandled(e);

        }
    }
}
