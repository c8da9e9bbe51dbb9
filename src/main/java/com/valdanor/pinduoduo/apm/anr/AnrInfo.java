/*
 * Read-only record of one ANR event, with only getters outside the Builder: device, process,
 * timing, stack, memory and page details. A fluent Builder fills a single private instance.
 * build() hands that instance out only when a non-empty thread list was supplied and otherwise
 * returns null, so callers must null-check. Some setters also write their multi-line text to the
 * debug log line by line.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;

import java.util.List;
import java.util.Map;

public class AnrInfo {

    private long happenTime;
    private String appVersion;
    private String cpuInfo;
    private String deviceModel;
    private String osVersion;
    private String processName;
    private String frontTime;
    private String networkState;
    private String threadStack;
    private long usageDuration;
    private boolean foreground;
    private String reasonAndCpuUsage;
    private String memoryInfo;
    private String dataStorageSize;
    private String pageUrl;
    private String activityName;
    /**
     * Stored as the caller's map reference, not a copy, so later changes made by the caller show
     * through getExtraInfo.
     */
    private Map<String, String> extraInfo;
    /**
     * Per-thread entries; build() requires this list to be non-null and non-empty.
     */
    private List<CatonItem> threads;
    private int pid;

    public static class Builder {

        /**
         * Every setter writes into this one instance and build() returns it directly, so setter
         * calls made after build() still change the returned record.
         */
        private AnrInfo info = new AnrInfo();


        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setAppVersion(String appVersion) {
            info.appVersion = appVersion;
            return this;
        }

        public Builder setHappenTime(long happenTime) {
            info.happenTime = happenTime;
            return this;
        }

        public Builder setUsageDuration(long usageDuration) {
            info.usageDuration = usageDuration;
            return this;
        }

        public Builder setProcessName(String processName) {
            info.processName = processName;
            return this;
        }

        public Builder setFrontTime(String frontTime) {
            info.frontTime = frontTime;
            return this;
        }

        public Builder setOsVersion(String osVersion) {
            info.osVersion = osVersion;
            return this;
        }

        public Builder setCpuInfo(String cpuInfo) {
            info.cpuInfo = cpuInfo;
            return this;
        }

        public Builder setNetworkState(String networkState) {
            info.networkState = networkState;
            return this;
        }

        public Builder setThreadStack(String threadStack) {
            // Null is stored as an empty string, so getThreadStack returns non-null whenever this
            // setter was called.
            info.threadStack = threadStack == null ? "" : threadStack;
            return this;
        }

        public Builder setThreads(List<CatonItem> catonItems) {
            info.threads = catonItems;
            return this;
        }

        public Builder setForeground(boolean isForeground) {
            info.foreground = isForeground;
            return this;
        }

        public Builder setReasonAndCpuUsage(String reasonAndCpuUsage) {
            info.reasonAndCpuUsage = reasonAndCpuUsage;
            // Logs a header and then each line of the text separately; the stored value itself is
            // unchanged.
            Log2.debug("Papm.AnrInfo.Builder", "reasonAndCpuUsage:");
            logLines(reasonAndCpuUsage);
            return this;
        }

        public Builder setMemoryInfo(String memoryInfo) {
            info.memoryInfo = memoryInfo;
            Log2.debug("Papm.AnrInfo.Builder", "memoryInfo:");
            logLines(memoryInfo);
            return this;
        }

        public Builder setDataStorageSize(String dataStorageSize) {
            info.dataStorageSize = dataStorageSize;
            Log2.debug("Papm.AnrInfo.Builder", "dataStorageSize:" + dataStorageSize);
            return this;
        }

        public Builder setPageUrl(String pageUrl) {
            info.pageUrl = pageUrl;
            return this;
        }

        public Builder setActivityName(String activityUrl) {
            info.activityName = activityUrl;
            return this;
        }

        public Builder setExtraInfo(Map<String, String> extraInfo) {
            info.extraInfo = extraInfo;
            return this;
        }

        public Builder setPid(int pid) {
            info.pid = pid;
            return this;
        }

        /**
         * info is initialized when the Builder is created, so the real gate is threads. For
         * example, an empty thread list yields null and the whole collected record is discarded.
         */
        public AnrInfo build() {
            if (info == null || info.threads == null || info.threads.isEmpty()) {
                return null;
            }
            return info;
        }

        /**
         * Returns early for null or empty text and for a null split result; otherwise the text is
         * split on "\n" and each piece is logged on its own.
         */
        private void logLines(String info) {
            if (TextUtils.isEmpty(info)) {
                return;
            }
            String[] lines = NullSafeOps.safeStringSplit(info, "\n");
            if (lines == null) {
                return;
            }
            for (String line : lines) {
                Log2.debug("Papm.AnrInfo.Builder", line);
            }
        }
    }


    /**
     * Private, so instances come only through Builder.create().
     */
    private AnrInfo() {
    }

    public long getUsageDuration() {;
        return usageDuration;
    }

    public long getHappenTime() {
        return happenTime;
    }


    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }


    /**
     * For a record obtained from build(), this list is non-null and non-empty.
     */
    public List<CatonItem> getThreads() {
        return threads;
    }

    public String getProcessName() {
        return processName;
    }


    public String getThreadStack() {
        return threadStack;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }


    public String getNetworkState() {
        return networkState;
    }

    public String getFrontTime() {
        return frontTime;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public boolean isForeground() {
        return foreground;
    }

    public String getReasonAndCpuUsage() {
        return reasonAndCpuUsage;
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public String getDataStorageSize() {
        return dataStorageSize;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * Returns the same map object that was passed to setExtraInfo, or null if that setter was
     * never called.
     */
    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    /**
     * Zero if the builder never called setPid.
     */
    public int getPid() {
        return pid;
    }
}
