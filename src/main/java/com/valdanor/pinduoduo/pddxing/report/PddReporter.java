package com.valdanor.pinduoduo.pddxing.report;

import com.valdanor.core.report.ReportManager;
import com.valdanor.core.report.api.data.custom.ReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollectionUtils;
import com.valdanor.pinduoduo.pddxing.logging.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Analysis reporter backed by the app's report service.
 */
public class PddReporter extends Reporter {
    static final String TAG = "PddReporter";
    private long groupID = 0;

    Map<String, String> tags;
    Map<String, String> extras;
    Map<String, Long> longMetrics;
    Map<String, Float> floatMetrics;

    /**
     * Tags map starts empty and has no setter, so uploads always send no tags.
     */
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
        // Same key overwrites the earlier value.
        SafeCollectionUtils.put(extras, key, val);
    }

    @Override
    public void addLong(String key, long val) {
        Log.i(TAG, key + ": " + Long.toString(val));
        SafeCollectionUtils.put(longMetrics, key, val);
    }

    @Override
    public void addFloat(String key, float val) {
        Log.i(TAG, key + ": " + Float.toString(val));
        SafeCollectionUtils.put(floatMetrics, key, val);
    }

    /**
     * Sends the current maps without clearing them; call clear to avoid resending the same values.
     */
    @Override
    public void uploadAll() {
        ReportParams report = new ReportParams.Builder().groupId(groupID).tags(tags).stringData(extras).longData(longMetrics)
                .floatData(floatMetrics).build();

        ReportManager.get().report(report);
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
            return new PddReporter(groupId);
        }
    }
}
