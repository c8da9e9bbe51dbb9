package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Map;

import org.json.JSONObject;

/**
 * Performance tracker for a Lego context: timing events, metrics and reporting.
 */
public interface PerfTracker2 {
    void begin();

    void setState(int state);

    void recordValue(String s, float v, LegoContext legoContext);

    void markEvent(String s);

    void endEvent(String s);

    void merge(PerfTracker2 perfTracker2);

    int getCount();

    void reportJson(JSONObject jsonObject);

    void reportResult(int i, String s, JSONObject jsonObject, JSONObject jsonObject1);

    void attach(LegoContext legoContext);

    /**
     * Copies every entry through putMetric. Since putMetric does nothing by default,
     * implementations must override one of the two. A null value is passed to UnboxGuard.
     */
    default void putMetrics(Map<String, Float> map) {
        for (Map.Entry<String, Float> stringFloatEntry : map.entrySet()) {
            this.putMetric(stringFloatEntry.getKey(), UnboxGuard.unboxFloat(stringFloatEntry.getValue()));
        }
    }

    long getStartTime();

    long getDuration();

    Map<String, Object> getExtras2();

    default void putMetric(String key, float value) {
    }

    /** A user click on the page; trackers that count interactions override it. */
    default void notifyClick() {
    }

    /** The page's onload (the script says it loaded); LegoPageTracker records it. */
    default void recordOnload(LegoContext context) {
    }

    /** The page's first screen is ready. */
    default void recordFirstScreen() {
    }

    /** The page went to the foreground (true) or the background (false). */
    default void setForeground(boolean foreground) {
    }

    void recordMetric(String key, float value, boolean flag);

    void finish();

    void bind(LegoContext legoContext);
}
