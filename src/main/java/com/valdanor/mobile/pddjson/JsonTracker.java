/*
 * Times one JSON parse and submits a custom metrics report when it starts and when it ends.
 * Callers create one instance per parse, call start, then success or fail. Those two subtract the
 * wall, process CPU and thread clock values saved by start, so without start the deltas are taken
 * against zero. fail also hands the exception to the crash plugin as a handled error.
 */
package com.valdanor.mobile.pddjson;

import android.os.SystemClock;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

import java.util.HashMap;
import java.util.Map;

public class JsonTracker {
    /**
     * method and clazz come from start, and parser is set only by success or fail, so the start
     * report carries no parser value yet.
     */
    private String method;
    private String parser;
    private String clazz;

    private long startWallTime;
    private long startThreadTime;
    private long startCpuTime;

    /**
     * Adds the shared fields to the given maps, creating empty maps when tags or extras are null,
     * and submits one report under a fixed id. longFields is passed through as given, so the start
     * report has none.
     */
    private void report(
            Map<String, String> tags,
            Map<String, Long> longFields,
            Map<String, String> extra) {

        if (tags == null) {
            tags = new HashMap<>();
        }
        // 区分什么方法的tracker
        //noinspection unchecked
        NullSafeOps.safeMapPut(tags, "method", method);
        //noinspection unchecked
        NullSafeOps.safeMapPut(tags, "parser", parser);

        if (extra == null) {
            extra = new HashMap<>();
        }
        // noinspection unchecked
        NullSafeOps.safeMapPut(extra, "clazz", clazz);

        //noinspection unchecked
        CustomReport report = (new CustomReport.CustomReportBuilder())
                .setReportId(91624L)
                .setTags(tags)
                .setExtras(extra)
                .setLongFields(longFields)
                .build();
        ITracker.PMMReport().submit(report);
    }

    public void start(String method, String clazz) {
        this.method = method;
        this.startWallTime = System.currentTimeMillis();
        this.startCpuTime = android.os.Process.getElapsedCpuTime();
        // Thread CPU time is counted per thread, so threadCostTime is only meaningful when success
        // or fail runs on the thread that called start.
        this.startThreadTime = SystemClock.currentThreadTimeMillis();

        this.clazz = clazz;

        Map<String, String> tags = new HashMap<>();
        //noinspection unchecked
        NullSafeOps.safeMapPut(tags, "stage", "start");
        report(tags, null, null);
    }

    public void success() {
        this.parser = "pddjson";

        // Example: start at wall time 1000 ms and success at 1250 ms gives costTime 250.
        // cpuCostTime counts CPU used by the whole process over that span.
        long costTime = System.currentTimeMillis() - startWallTime;
        long cpuCostTime = android.os.Process.getElapsedCpuTime() - startCpuTime;
        long threadCostTime = SystemClock.currentThreadTimeMillis() - startThreadTime;

        Map<String, Long> longFields = new HashMap<>();
        //noinspection unchecked
        NullSafeOps.safeMapPut(longFields, "costTime", costTime);
        //noinspection unchecked
        NullSafeOps.safeMapPut(longFields, "cpuCostTime", cpuCostTime);
        //noinspection unchecked
        NullSafeOps.safeMapPut(longFields, "threadCostTime", threadCostTime);

        Map<String, String> tags = new HashMap<>();
        //noinspection unchecked
        NullSafeOps.safeMapPut(tags, "stage", "success");
        report(tags, longFields, null);
    }

    public void fail(Exception e) {
        // Tags the report with Gson because the callers shown here reparse with the Gson-based
        // fallback before calling fail.
        this.parser = "gson";

        long costTime = System.currentTimeMillis() - startWallTime;
        long cpuCostTime = android.os.Process.getElapsedCpuTime() - startCpuTime;
        long threadCostTime = SystemClock.currentThreadTimeMillis() - startThreadTime;

        Map<String, Long> longFields = new HashMap<>();
        //noinspection unchecked
        NullSafeOps.safeMapPut(longFields, "costTime", costTime);
        //noinspection unchecked
        NullSafeOps.safeMapPut(longFields, "cpuCostTime", cpuCostTime);
        //noinspection unchecked
        NullSafeOps.safeMapPut(longFields, "threadCostTime", threadCostTime);

        Map<String, String> tags = new HashMap<>();
        //noinspection unchecked
        NullSafeOps.safeMapPut(tags, "stage", "failed");

        // 补充信息,动态的
        Map<String, String> extra = new HashMap<>();
        //noinspection unchecked
        NullSafeOps.safeMapPut(extra, "failed_msg", NullSafeOps.safeExceptionMessage(e));

        report(tags, longFields, extra);

        // 上报已捕获的异常
        CrashPlugin.getInstance().reportHandled(e);
    }
}
