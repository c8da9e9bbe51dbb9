/*
 * Sends a custom tracking report whenever the fallback dynamic-so implementation is used, tagged
 * with the fallback class name, the business name and the current process name.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.app.PddActivityThread;
import android.util.Log;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

class DummyDynamicSoReporter {
    public static void report() {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "type", "com.valdanor.pinduoduo.dynamic_so.DummyDynamicSo");
        NullSafeOps.safeMapPut(tags, "biz", "dynamicSo");
        NullSafeOps.safeMapPut(tags, "process", PddActivityThread.currentProcessName());

        HashMap<String, String> extras = new HashMap<>();
        // A fresh Throwable captures the current call stack, so the report shows which caller
        // reached the fallback.
        NullSafeOps.safeMapPut(extras, "stack", Log.getStackTraceString(new Throwable()));

        CustomReport report = new CustomReport.CustomReportBuilder().setReportId(91319L).setTags(tags).setExtras(extras).build();
        ITracker.PMMReport().report(report);
    }
}
