/*
 * Collects string, tag and numeric fields for one metrics report of a fixed type and sends them
 * through PmmReportUtil on submit. Each add method returns the event, so calls can be chained.
 */
package com.valdanor.station.biztools.utils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

public class TrackingEvent {
    private final int type;
    /**
     * Stores strings that outlive submit: they are merged into stringFields on every submit and
     * are never cleared.
     */
    private final Map<String, String> pendingStrings = new HashMap<>();
    private final Map<String, String> stringFields = new HashMap<>();
    private final Map<String, String> tagFields = new HashMap<>();
    private final Map<String, Long> longFields = new HashMap<>();

    public TrackingEvent(int eventType) {
        this.type = eventType;
    }

    public TrackingEvent addPending(String key, String value) {
        NullSafeOps.safeMapPut(pendingStrings, key, value);
        return this;
    }

    public TrackingEvent addString(String key, String value) {
        NullSafeOps.safeMapPut(stringFields, key, value);
        return this;
    }

    public TrackingEvent addTag(String key, String value) {
        NullSafeOps.safeMapPut(tagFields, key, value);
        return this;
    }

    public TrackingEvent addLong(String key, long value) {
        NullSafeOps.safeMapPut(longFields, key, value);
        return this;
    }

    public void submit() {
        // Pending entries overwrite string fields that have the same key. After reporting, only
        // the per-report maps are emptied, so the same object can be submitted again.
        stringFields.putAll(pendingStrings);
        PmmReportUtil.reportPmmAll(type, stringFields, tagFields, longFields, null);

        stringFields.clear();
        tagFields.clear();
        longFields.clear();
    }
}
