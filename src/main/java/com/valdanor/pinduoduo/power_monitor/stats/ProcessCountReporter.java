/*
 * Sends process-count events to the PMM tracker once while the class stays loaded: one normal
 * marker, then one error event for each process name that appears more than once in the given
 * list. The once-only flags are static, so every instance shares them.
 */
package com.valdanor.pinduoduo.power_monitor.stats;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.process_stats.utils.ProcInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessCountReporter {
    /**
     * Each flag is set only after its report call returns; if report throws, the flag stays false
     * and the next reportOnce tries again.
     */
    private static boolean normalReported = false;
    private static boolean duplicateReported = false;

    private void reportNormal() {
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        NullSafeOps.safeMapPut(tags, "type", "normal");
        report(tags);
    }

    private void reportDuplicates(List<ProcInfo> procInfos) {
        // Counts entries by name; e.g. names [a, a, b] give a=2 and b=1, so one error event goes
        // out with RepeatedCount 2 and ProcessName a.
        Map<String, Integer> battStat = new HashMap<>();
        Iterator iterator = NullSafeOps.safeListIterator(procInfos);
        while (iterator.hasNext()) {
            ProcInfo info = (ProcInfo) iterator.next();
            Integer count = (Integer) NullSafeOps.safeMapGet(battStat, info.name);
            if (count == null) {
                count = 0;
            }
            count = UnboxGuard.unboxInteger(count) + 1;
            NullSafeOps.safeMapPut(battStat, info.name, count);
        }
        Set<Map.Entry<String, Integer>> stats = battStat.entrySet();
        // HashMap order is unspecified, so the error events for several names go out in no fixed
        // order.
        for (Map.Entry<String, Integer> statEntry : stats) {
            Integer count = statEntry.getValue();
            if (count != null && UnboxGuard.unboxInteger(count) > 1) {
                LinkedHashMap<String, String> tags = new LinkedHashMap<>();
                NullSafeOps.safeMapPut(tags, "type", "error");
                NullSafeOps.safeMapPut(tags, "RepeatedCount", String.valueOf(count));
                NullSafeOps.safeMapPut(tags, "ProcessName", statEntry.getKey());
                report(tags);
            }
        }
    }

    private void report(Map<String, String> tags) {
        // Every event uses the same report id and carries only tags, with no numeric fields.
        CustomReport customReport = new CustomReport.CustomReportBuilder().setReportId(91036L).setTags(tags).build();
        ITracker.PMMReport().report(customReport);
    }

    public void reportOnce(List<ProcInfo> procInfos) {
        if (!normalReported) {
            reportNormal();
            normalReported = true;
        }
        if (!duplicateReported) {
            // Only the list given on the first call is examined; lists passed to later calls are
            // ignored.
            reportDuplicates(procInfos);
            duplicateReported = true;
        }
    }
}
