/*
 * Abstract sink for metrics keyed by a numeric metric id. Timings and counts take a type and a
 * single value, while the map-based methods send tags together with string, float or long fields.
 * One implementation sits in a public volatile static field, and getInstance returns null until
 * setInstance runs, so callers must check for null.
 */
package com.valdanor.almighty.report2;

import java.util.Map;

public abstract class ReportBridge {
    // Implementation installed by the host at startup
    public static volatile ReportBridge instance = null;
    public static ReportBridge getInstance() {
        return instance;
    }
    public static void setInstance(ReportBridge instance) {
        ReportBridge.instance = instance;
    }
    /**
     * The map-based methods differ only in which typed field maps they carry; recordAllMetrics
     * carries floats and longs together.
     */
    public abstract void recordTimings(long metricId, long type, long value);

    public abstract void recordCounts(long metricId, long type, long value);

    public abstract void recordAllMetrics(long metricId, Map<String, String> tags, Map<String, String> strings, Map<String, Float> floats, Map<String, Long> longs);

    public abstract void recordStrings(long metricId, Map<String, String> tags, Map<String, String> strings);

    public abstract void recordLongMetrics(long metricId, Map<String, String> tags, Map<String, String> strings, Map<String, Long> longs);

    public abstract void recordFloatMetrics(long metricId, Map<String, String> tags, Map<String, String> strings, Map<String, Float> floats);
}
