/*
 * Static helpers that turn module lifecycle events into metric calls on an AlmightyReporter. Count
 * metrics go to group 90487, using ids derived from the module's report entry, and each is paired
 * with a daily variant. They are skipped for entries of zero or below. Start failure and start
 * cost also send a tagged PMM event whatever the entry is.
 */
package com.valdanor.almighty.client.report;

import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

public class ModuleLifecycleReporter {
    public static void reportInit(AlmightyReporter reporter) {
        reporter.reportCount(90487, 601);
    }

    /**
     * Each entry owns a block of 100 ids starting at 1000 + entry * 100. For example, entry 3 with
     * offset 7 gives 300 + 1000 + 7 = 1307. The offsets in use are 1-2 for setup, 3-4 for start,
     * 5-6 for stop and 7-10 for start failure.
     */
    private static int calcReportId(int reportEntry, int offset) {
        return (reportEntry * 100) + 1000 + offset;
    }

    public static void reportSetupSuccess(AlmightyReporter reporter, int reportEntry) {
        if (reportEntry > 0) {
            reporter.reportCount(90487, calcReportId(reportEntry, 1));
            reporter.reportCountDaily(90487, calcReportId(reportEntry, 2));
        }
    }

    public static void reportStartSuccess(AlmightyReporter reporter, int reportEntry) {
        if (reportEntry > 0) {
            reporter.reportCount(90487, calcReportId(reportEntry, 3));
            reporter.reportCountDaily(90487, calcReportId(reportEntry, 4));
        }
    }

    public static void reportStartFailedDetail(AlmightyReporter reporter, int reportEntry, String moduleId, int entry, boolean firstInstall, int errCode, String errMsg) {
        if (reportEntry > 0) {
            reporter.reportCount(90487, calcReportId(reportEntry, 7));
            reporter.reportCountDaily(90487, calcReportId(reportEntry, 8));
            // Code 1 is what the base module records for a closed gray key, so those failures also
            // get the ids at offsets 9 and 10.
            if (1 == errCode) {
                reporter.reportCount(90487, calcReportId(reportEntry, 9));
                reporter.reportCountDaily(90487, calcReportId(reportEntry, 10));
            }
        }
        HashMap<String, String> tagMap = new HashMap<>(8);
        NullSafeOps.safeMapPut(tagMap, "EventId", String.valueOf(33));
        NullSafeOps.safeMapPut(tagMap, "ModuleId", moduleId);
        NullSafeOps.safeMapPut(tagMap, "Entry", String.valueOf(entry));
        NullSafeOps.safeMapPut(tagMap, "FirstInstall", firstInstall ? "1" : "0");
        HashMap<String, Long> longMap = new HashMap<>(2);
        NullSafeOps.safeMapPut(longMap, "errCode", Long.valueOf(errCode));
        HashMap<String, String> strMap = new HashMap<>(2);
        // A null message leaves strMap empty rather than holding a null value.
        if (errMsg != null) {
            NullSafeOps.safeMapPut(strMap, "errMsg", errMsg);
        }
        Logger.i("Almighty.AlmightyModuleLifecycleReporter", "reportStartFailed, tag:%s, long:%s, str:%s", tagMap, longMap, strMap);
        reporter.reportPMM(10208L, tagMap, strMap, longMap, null);
    }

    public static void reportStopped(AlmightyReporter reporter, int reportEntry) {
        if (reportEntry > 0) {
            reporter.reportCount(90487, calcReportId(reportEntry, 5));
            reporter.reportCountDaily(90487, calcReportId(reportEntry, 6));
        }
    }

    public static void reportStartCostTime(AlmightyReporter reporter, String moduleId, int entry, long startTime, long availableTime, boolean firstInstall) {
        HashMap<String, String> tagMap = new HashMap<>(8);
        NullSafeOps.safeMapPut(tagMap, "EventId", String.valueOf(32));
        NullSafeOps.safeMapPut(tagMap, "ModuleId", moduleId);
        NullSafeOps.safeMapPut(tagMap, "Entry", String.valueOf(entry));
        NullSafeOps.safeMapPut(tagMap, "FirstInstall", firstInstall ? "1" : "0");
        HashMap<String, Float> floatMap = new HashMap<>(4);
        // Millisecond durations are sent as floats, so 120 ms becomes 120.0.
        NullSafeOps.safeMapPut(floatMap, "StartTime", Float.valueOf((float) startTime));
        NullSafeOps.safeMapPut(floatMap, "AvailableTime", Float.valueOf((float) availableTime));
        Logger.i("Almighty.AlmightyModuleLifecycleReporter", "reportStartCostTime, tagMap:%s, floatMap:%s", tagMap, floatMap);
        reporter.reportPMM(10208L, tagMap, null, null, floatMap);
    }
}
