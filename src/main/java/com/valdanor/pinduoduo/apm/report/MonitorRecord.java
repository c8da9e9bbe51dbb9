/*
 * Carries one monitoring report: a name, a primary ThreadSnapshot and a tag map set by the
 * constructor. It adds optional environment readings, a list of further thread snapshots, and a
 * second group of fields describing the source process. Accessors hand out the stored references
 * themselves, so changing the returned tags map or snapshots list changes the record. Setters
 * exist for tags, stack, message and snapshots, and the remaining fields are read through getters.
 * Boxed fields stay null until assigned, which a reader can tell apart from a zero reading.
 */
package com.valdanor.pinduoduo.apm.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MonitorRecord {
    /**
     * Starts empty, but the constructor overwrites it with whatever name is passed, including
     * null.
     */
    private String name = "";
    private String extra;
    private String uuid;
    private JSONArray events;
    private Map<String, String> tags;
    /**
     * truncated starts false. stack and message below start as empty strings rather than null
     * until a setter replaces them, so a fresh record can be appended to or compared without a
     * null check.
     */
    private boolean truncated = false;
    private String stack = "";
    private String message = "";
    /**
     * For these boxed readings, null means no value was assigned, which is distinct from false or
     * 0.0.
     */
    private Boolean debuggable;
    private Boolean background;
    private Float cpuRate;
    private Float memoryRate;
    private Float fps;
    private Float jankRate;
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
    /**
     * snapshot is the one passed to the constructor. snapshots is a separate list that stays null
     * until setSnapshots, so the single snapshot is not automatically part of it.
     */
    private ThreadSnapshot snapshot = null;
    private List<ThreadSnapshot> snapshots = null;

    public MonitorRecord(String name, ThreadSnapshot snapshot) {
        this.name = name;
        this.snapshot = snapshot;
        // Each record gets a fresh mutable map, so tags can be added through getTags right away;
        // setTags may later swap in another map or null.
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
     * Returns the live map, not a copy, so puts made by the caller land in this record.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Replaces the map reference, so later changes to the passed map show through this record.
     */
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

    /**
     * Null until setSnapshots. The list is stored as given, so the caller and the record share it.
     */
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

    /*
     * What the record may tell of the process it comes from; null (false for external) means it
     * does not, and the reporter takes the live value of this process instead.
     */
    private boolean external;
    private Integer pid;
    private String userId;
    private Long liveTime;
    private Boolean appStartByUser;
    private Boolean userActionSign;
    private String detailVersionCode;
    private String internalNo;
    private String channel;
    private Float availMemory;
    private Float totalMemory;
    private Float availableInternalStorageSize;
    private Float sdCardFreeSize;
    private String pageLog;
    private String logcat;
    private JSONArray allThreadNameAndPriority;

    /** Whether the record describes another process than this one. */
    public boolean isExternal() {
        return external;
    }

    /**
     * Returns Integer, so a caller unboxing it to int throws NullPointerException while it is
     * unset.
     */
    public Integer getPid() {
        return pid;
    }

    public String getUserId() {
        return userId;
    }

    public Long getLiveTime() {
        return liveTime;
    }

    public Boolean getAppStartByUser() {
        return appStartByUser;
    }

    public Boolean getUserActionSign() {
        return userActionSign;
    }

    public String getDetailVersionCode() {
        return detailVersionCode;
    }

    public String getInternalNo() {
        return internalNo;
    }

    public String getChannel() {
        return channel;
    }

    public Float getAvailMemory() {
        return availMemory;
    }

    public Float getTotalMemory() {
        return totalMemory;
    }

    public Float getAvailableInternalStorageSize() {
        return availableInternalStorageSize;
    }

    public Float getSdCardFreeSize() {
        return sdCardFreeSize;
    }

    public String getPageLog() {
        return pageLog;
    }

    public String getLogcat() {
        return logcat;
    }

    public JSONArray getAllThreadNameAndPriority() {
        return allThreadNameAndPriority;
    }

    /**
     * One thread of the record: its Java and native stacks (either may be null), its id and name.
     */
    public static class ThreadSnapshot {
        private final String javaStack;
        private final String nativeStack;
        private final long threadId;
        private final String threadName;

        /**
         * Stores the four values as given. All fields are final, so the references cannot change
         * after construction.
         */
        public ThreadSnapshot(String javaStack, String nativeStack, long threadId, String threadName) {
            this.javaStack = javaStack;
            this.nativeStack = nativeStack;
            this.threadId = threadId;
            this.threadName = threadName;
        }

        public String getJavaStack() {
            return javaStack;
        }

        public String getNativeStack() {
            return nativeStack;
        }

        /**
         * A primitive long, so a snapshot always carries an id even when name and stacks are null.
         */
        public long getThreadId() {
            return threadId;
        }

        public String getThreadName() {
            return threadName;
        }
    }
}
