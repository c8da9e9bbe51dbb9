/*
 * Sends an error report with an activity's description, hash code and a front-change count, but
 * only when a startup flag enables it and the activity is still alive. The activity is read on the
 * calling thread, and only plain values pass to an IO task. That task builds the tag map and hands
 * the report to the tracker. reportThrowable separately forwards a throwable to the crash plugin.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class ActivityFrontChangeReporter {
    /**
     * Read once when the class loads, so a later change to the flag has no effect until the
     * process starts again.
     */
    private static final boolean reportEnabled = StartupAbHelper.getAb("ab_app_status_report_stop_bad_case_6410", false);

    public static void reportFrontChangeIfAbnormal(final Activity activity, final int frontChangeCount) {
        if (!reportEnabled) {
            return;
        }

        // The check runs before activity.toString, so a dead activity never builds or sends a
        // report.
        if (ActivityTracker.isActivityDead(activity)) {
            return;
        }

        // Both values are captured here on the caller's thread, so the background task never
        // touches the Activity object itself.
        final String activityInfo = activity.toString();
        final int activityHashCode = NullSafeOps.safeHashCode(activity);

        ThreadPool.getInstance().ioTask(ThreadBiz.PddUI,
                "PopupLifecycleManager#reportFrontChangeCountException", new Runnable() {
                    @Override
                    public void run() {
                        sendFrontChangeReport(activityHashCode,frontChangeCount,activityInfo);
                    }
                });
    }


    public static void reportThrowable(final Throwable throwable) {
        CrashPlugin.getInstance().reportAopHandled(throwable);
    }

    private static void sendFrontChangeReport(final int activityHashCode, final int frontChangeCount, final String activityInfo) {
        Map<String, String> tags = new HashMap<>();
        // Every tag value is stored as a string, so a count of 3 is stored as "3".
        NullSafeOps.safeMapPut(tags, "frontChangeCount", frontChangeCount + "");
        NullSafeOps.safeMapPut(tags, "activityInfo", activityInfo);
        NullSafeOps.safeMapPut(tags, "activityHashCode", activityHashCode + "");

        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                                  .withModule(100277).withErrorCode(10001)
                                  .setTags(tags).build();
        ITracker.PMMReport().reportError(errorReport);
    }

}
