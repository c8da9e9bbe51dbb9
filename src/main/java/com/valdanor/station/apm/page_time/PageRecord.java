/*
 * Holds timing data for one page: its id, start time, its recorder, and two lazily created
 * concurrent maps of string tags and float metrics that the manager fills and later copies when it
 * submits a report.
 */
package com.valdanor.station.apm.page_time;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageRecord {

    public int pageId;

    private Map<String, String> tagMap;

    private Map<String, Float> floatMap;

    public PageTimeRecorder recorder;

    /**
     * 页面启动时间
     */
    public long startTime = 0;

    public void putFloat(String key, Float value) {
        SafeCalls.safeMapPut(getFloatMap(), key, value);
    }

    public boolean hasFloat(String key) {
        return getFloatMap().containsKey(key);
    }

    public void putTag(String key, String value) {
        SafeCalls.safeMapPut(getTagMap(), key, value);
    }

    public boolean hasTag(String key) {
        return getTagMap().containsKey(key);
    }

    /**
     * Synchronized so two threads creating the map at once end up sharing one map rather than one
     * replacing the other's entries.
     */
    public synchronized Map<String, String> getTagMap() {
        if (tagMap == null) {
            tagMap = new ConcurrentHashMap<>();
        }
        return tagMap;
    }

    public synchronized Map<String, Float> getFloatMap() {
        if (floatMap == null) {
            floatMap = new ConcurrentHashMap<>();
        }
        return floatMap;
    }

}
