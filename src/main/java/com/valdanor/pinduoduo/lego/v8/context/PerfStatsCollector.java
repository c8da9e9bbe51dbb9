/*
 * A PerfTracker2 that only keeps metrics. putMetric and putMetrics store values in insertion
 * order, getStartTime returns the elapsedRealtime taken at construction, and getCount stays 0
 * because count is never written. Every other tracking method does nothing, getDuration returns 0
 * and getExtras2 returns null.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.os.SystemClock;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PerfStatsCollector implements PerfTracker2{
    private int count = 0;
    private Map<String, Float> metrics;
    /**
     * Milliseconds since boot, counting deep sleep, taken when the object is built.
     */
    private long startTime = SystemClock.elapsedRealtime();
    public PerfStatsCollector() {
        metrics = new LinkedHashMap<>();
    }

    @Override
    public void begin() {

    }

    @Override
    public void setState(int state) {

    }

    @Override
    public void recordValue(String s, float v, LegoContext legoContext) {

    }

    @Override
    public void markEvent(String s) {

    }

    @Override
    public void endEvent(String s) {

    }

    @Override
    public void merge(PerfTracker2 perfTracker2) {

    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public void reportJson(JSONObject jsonObject) {

    }

    @Override
    public void reportResult(int i, String s, JSONObject jsonObject, JSONObject jsonObject1) {

    }

    @Override
    public void attach(LegoContext legoContext) {

    }

    /**
     * Returns the live map, not a copy, so later puts are visible through it.
     */
    public Map<String, Float> getMetrics() {
        return this.metrics;
    }

    @Override
    public void putMetrics(Map<String, Float> metrics) {
        // Copies the entries directly, without going through putMetric as the interface default
        // does, so a null value is stored as null instead of passing through UnboxGuard; a null
        // map throws NullPointerException.
        this.metrics.putAll(metrics);
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public Map<String, Object> getExtras2() {
        return null;
    }

    @Override
    public void putMetric(String s, float value) {
        // A repeated key keeps its first position in the LinkedHashMap but takes the new value.
        NullSafeOps.safeMapPut(this.metrics, s, value);
    }

    @Override
    public void recordMetric(String key, float value, boolean flag) {

    }

    @Override
    public void finish() {

    }

    @Override
    public void bind(LegoContext legoContext) {

    }
}
