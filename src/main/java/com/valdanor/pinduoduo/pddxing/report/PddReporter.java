/*
 * Collects string, long and float values into separate maps, logging each one as it is added, then
 * sends them all as one custom report under the group ID. Reporter.upload calls uploadAll only
 * while reporting is enabled. clear empties the maps so the same instance can collect the next
 * batch.
 */
package com.valdanor.pinduoduo.pddxing.report;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.pddxing.logging.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Analysis reporter backed by the app's report service.
 */
public class PddReporter extends Reporter {
    static final String TAG = "PddReporter";
    private long groupID = 0;

    /**
     * Nothing in this class adds to tags, so it is created with capacity zero and sent empty.
     */
    Map<String, String> tags;
    Map<String, String> extras;
    Map<String, Long> longMetrics;
    Map<String, Float> floatMetrics;

    protected PddReporter(int groupId) {
        tags = new HashMap<>(0);
        extras = new HashMap<>(5);
        longMetrics = new HashMap<>(5);
        floatMetrics = new HashMap<>(5);

        groupID = groupId;
    }

    @Override
    public void addString(String key, String val) {
        Log.i(TAG, key + ": " + val);
        // Each metric is a map entry, so adding the same key twice keeps only the last value.
        SafeCalls.put(extras, key, val);
    }

    @Override
    public void addLong(String key, long val) {
        Log.i(TAG, key + ": " + Long.toString(val));
        SafeCalls.put(longMetrics, key, val);
    }

    @Override
    public void addFloat(String key, float val) {
        Log.i(TAG, key + ": " + Float.toString(val));
        SafeCalls.put(floatMetrics, key, val);
    }

    @Override
    public void uploadAll() {
        CustomReport report = new CustomReport.CustomReportBuilder().setReportId(groupID).setTags(tags).setExtras(extras).setLongFields(longMetrics)
                .setFloatFields(floatMetrics).build();

        ITracker.PMMReport().reportCustom(report);
    }

    @Override
    public void clear() {
        tags.clear();
        extras.clear();
        longMetrics.clear();
        floatMetrics.clear();
    }

    public static class Builder implements Reporter.Builder {

        @Override
        public Reporter build(int groupId) {
            // Passes the group ID straight into the new reporter, which uses it as the report ID
            // on upload.
            return new PddReporter(groupId);
        }
    }
}
