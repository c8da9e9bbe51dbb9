/*
 * Builds one report event through chained setters that each return the same instance. The name and
 * integer code are fixed at construction, while string, long and extra key-value maps, a flag and
 * a timestamp are added afterwards. Only the string map exists from the start, so the long and
 * extra getters return null until something is put into them.
 */
package com.valdanor.pinduoduo.so_loader.report;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

public class ReportEvent {
    private String eventName;
    private int eventCode;
    private HashMap<String, String> stringParams = new HashMap<>();
    /**
     * Created lazily by putLong, so getLongParams returns null before the first call.
     */
    private HashMap<String, Long> longParams;
    /**
     * Created lazily by putExtra, or replaced as a whole by setExtraParams.
     */
    private HashMap<String, String> extraParams;
    private boolean flag;
    private long timestamp;

    public ReportEvent(String eventName, int eventCode) {
        this.eventName = eventName;
        this.eventCode = eventCode;
    }

    public String getEventName() {
        return eventName;
    }

    public int getEventCode() {
        return eventCode;
    }

    public ReportEvent putString(String key, String value) {
        NullSafeOps.safeHashMapPut(stringParams, key, value);
        return this;
    }

    public ReportEvent putLong(String key, long value) {
        if (longParams == null) {
            longParams = new HashMap<>();
        }
        NullSafeOps.safeHashMapPut(longParams, key, Long.valueOf(value));
        return this;
    }

    public ReportEvent putExtra(String key, String value) {
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }
        NullSafeOps.safeHashMapPut(extraParams, key, value);
        return this;
    }

    public HashMap<String, String> getStringParams() {
        return stringParams;
    }

    public HashMap<String, Long> getLongParams() {
        return longParams;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public ReportEvent setExtraParams(HashMap<String, String> extParams) {
        if (extParams != null) {
            // Keeps the caller's map by reference rather than copying entries, so any earlier
            // putExtra entries are dropped; a null argument leaves the current map unchanged.
            this.extraParams = extParams;
        }
        return this;
    }

    public ReportEvent setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public boolean isFlag() {
        return flag;
    }

    public ReportEvent setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
