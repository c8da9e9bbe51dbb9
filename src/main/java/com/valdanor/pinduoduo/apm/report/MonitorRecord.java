package com.valdanor.pinduoduo.apm.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Report payload for one monitored event. Most fields have getters but no setters here, so they
 * keep their initial values, mostly null, and callers must handle null on boxed fields.
 */
public class MonitorRecord {
    /**
     * Defaults to an empty string; the constructor overwrites it, with null if null is passed.
     */
    private String name = "";
    private String extra;
    private String uuid;
    private JSONArray events;
    private Map<String, String> tags;
    /**
     * False unless changed elsewhere, because no setter is shown.
     */
    private boolean truncated = false;
    private String stack = "";
    private String message = "";
    private Boolean debuggable;
    private Boolean background;
    private Float cpuRate;
    private Float memoryRate;
    private Float fps;
    private Float jankRate;
    /**
     * Boxed types keep "not collected" as null, apart from false or 0.
     */
    private Boolean foreground = null;
    private Long startTime = null;
    private Long endTime = null;
    private String processName = null;
    private Integer priority = null;
    private String memoryInfo = null;
    private String batteryInfo = null;
    private String networkInfo = null;
    private String deviceModel = null;
    private String osVersion = null;
    private String appVersion = null;
    private String scene = null;
    private ThreadSnapshot snapshot = null;
    private List<ThreadSnapshot> snapshots = null;

    /**
     * Starts with an empty mutable tag map; setTags replaces the map, including with null.
     */
    public MonitorRecord(String name, ThreadSnapshot snapshot) {
        this.name = name;
        this.snapshot = snapshot;
        this.tags = new HashMap<>();
    }

    public String getExtra() {
        return extra;
    }

    public String getUuid() {
        return uuid;
    }

    public JSONArray getEvents() {
        return events;
    }


    /**
     * Returns the live map, so changes made by the caller modify this record.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getName() {
        return name;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getForeground() {
        return foreground;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getProcessName() {
        return processName;
    }

    public Integer getPriority() {
        return priority;
    }

    public ThreadSnapshot getSnapshot() {
        return snapshot;
    }

    public List<ThreadSnapshot> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(List<ThreadSnapshot> snapshots) {
        this.snapshots = snapshots;
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public String getBatteryInfo() {
        return batteryInfo;
    }

    public String getNetworkInfo() {
        return networkInfo;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Boolean getDebuggable() {
        return debuggable;
    }

    public Boolean getBackground() {
        return background;
    }

    public Float getCpuRate() {
        return cpuRate;
    }

    public Float getMemoryRate() {
        return memoryRate;
    }

    public Float getFps() {
        return fps;
    }

    public Float getJankRate() {
        return jankRate;
    }

    public String getScene() {
        return scene;
    }

    /**
     * One thread's stack at a point in time. The default timestamp of -1 marks it as unset, but
     * the constructor always overwrites it.
     */
    public static class ThreadSnapshot {
        private String threadName = "";
        private String stackTrace = "";
        private long timestamp = -1L;
        private String state = "";

        public ThreadSnapshot(String threadName, String stackTrace, long timestamp, String state) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
            this.timestamp = timestamp;
            this.state = state;
        }

        public String getThreadName() {
            return threadName;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getState() {
            return state;
        }
    }
}
