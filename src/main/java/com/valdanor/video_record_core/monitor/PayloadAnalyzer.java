/*
 * Samples CPU and memory figures from FeatureSwitchShell and reports their averages for the whole
 * recording. update reads new values at most once every 2000 ms, and each array keeps its running
 * sum in slot 0 and its sample count in slot 1. getAverages divides the sum by the count for each
 * metric.
 */
package com.valdanor.video_record_core.monitor;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.LinkedHashMap;
import java.util.Map;

public class PayloadAnalyzer {
    private String TAG = "PayloadAnalyzer";
    /**
     * 0 until the first sample, which lets the first update call through without throttling.
     */
    private long lastUpdateTime;
    private static int UPDATE_INTERVAL_MS = 2000;
    private final float[] cpuSums = new float[2];

    private final long[] pssHeapSums = new long[2];
    private final long[] javaHeapSums = new long[2];
    private final long[] nativeHeapSums = new long[2];

    public PayloadAnalyzer() {

    }

    /**
     * Only the item "whole" yields values, and any other item returns an empty map. A metric is
     * left out until it has a positive sum and a positive count. The heap averages divide long
     * values before the cast to float, so the fraction is lost: a sum of 2501 over 2 samples gives
     * 1250.
     */
    public Map<String, Float> getAverages(String item) {
        Map<String, Float> result = new LinkedHashMap<>();
        if ("whole".equals(item)) {
            if (NullSafeOps.safeFloatArrayGet(this.cpuSums, 0) > 0 && NullSafeOps.safeFloatArrayGet(this.cpuSums, 1) > 0) {
                NullSafeOps.safeMapPut(result, "avg_cpu", NullSafeOps.safeFloatArrayGet(this.cpuSums, 0) / NullSafeOps.safeFloatArrayGet(this.cpuSums, 1));
            }
            if (NullSafeOps.safeLongArrayGet(this.javaHeapSums, 0) > 0 && NullSafeOps.safeLongArrayGet(this.javaHeapSums, 1) > 0) {
                NullSafeOps.safeMapPut(result, "avg_java_heap", (float)(NullSafeOps.safeLongArrayGet(this.javaHeapSums, 0) / NullSafeOps.safeLongArrayGet(this.javaHeapSums, 1)));
            }
            if (NullSafeOps.safeLongArrayGet(this.nativeHeapSums, 0) > 0 && NullSafeOps.safeLongArrayGet(this.nativeHeapSums, 1) > 0) {
                NullSafeOps.safeMapPut(result, "avg_native_heap", (float)(NullSafeOps.safeLongArrayGet(this.nativeHeapSums, 0) / NullSafeOps.safeLongArrayGet(this.nativeHeapSums, 1)));
            }
            if (NullSafeOps.safeLongArrayGet(this.pssHeapSums, 0) > 0 && NullSafeOps.safeLongArrayGet(this.pssHeapSums, 1) > 0) {
                NullSafeOps.safeMapPut(result, "avg_pss_heap", (float)(NullSafeOps.safeLongArrayGet(this.pssHeapSums, 0) / NullSafeOps.safeLongArrayGet(this.pssHeapSums, 1)));
            }
        }

        return result;
    }

    /**
     * Uses elapsedRealtime so that wall-clock changes do not affect the 2000 ms spacing; a call at
     * 1500 ms after the last sample returns without reading anything.
     */
    public void update() {
        long now = SystemClock.elapsedRealtime();
        if (lastUpdateTime != 0 && now - lastUpdateTime < UPDATE_INTERVAL_MS) {
            return;
        }

        this.lastUpdateTime = now;
        Logger.i(TAG, "updatePerformance");
        FeatureSwitch.AnalysisResult analysis = FeatureSwitchShell.getInstance().getAnalysisResult();
        // Only positive readings are added, so a zero or missing value does not pull the average
        // down.
        if ((analysis != null) && (analysis.gain > 0)) {
            this.cpuSums[0] = NullSafeOps.safeFloatArrayGet(this.cpuSums, 0) + analysis.gain;
            this.cpuSums[1] = NullSafeOps.safeFloatArrayGet(this.cpuSums, 1) + 1;
        }

        FeatureSwitch.StatsSnapshot stats = FeatureSwitchShell.getInstance().getStats();
        if (stats != null) {
            // The stats fields go to different sums: rangeValue to the PSS sum, meanValue to the
            // Java heap sum and maxValue to the native heap sum.
            if (stats.rangeValue > 0) {
                this.pssHeapSums[0] = (long)(NullSafeOps.safeLongArrayGet(this.pssHeapSums, 0) + stats.rangeValue);
                this.pssHeapSums[1] = NullSafeOps.safeLongArrayGet(this.pssHeapSums, 1) + 1;
            }
            if (stats.meanValue > 0) {
                this.javaHeapSums[0] = (long)(NullSafeOps.safeLongArrayGet(this.javaHeapSums, 0) + stats.meanValue);
                this.javaHeapSums[1] = NullSafeOps.safeLongArrayGet(this.javaHeapSums, 1) + 1;
            }
            if (stats.maxValue > 0) {
                this.nativeHeapSums[0] = (long)(NullSafeOps.safeLongArrayGet(this.nativeHeapSums, 0) + stats.maxValue);
                this.nativeHeapSums[1] = NullSafeOps.safeLongArrayGet(this.nativeHeapSums, 1) + 1;
            }
        }
    }
}
