/*
 * Gson-mapped top-level traffic monitoring settings: a stats interval, a background task count, a
 * background traffic threshold and a nested BusinessTrafficMonitorConfig, each read from the JSON
 * key in its @SerializedName annotation.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

import com.google.gson.annotations.SerializedName;

public class TrafficMonitorConfig {

    /**
     * These are primitive longs, so a key missing from the JSON leaves 0 rather than null; unlike
     * the String fields of the business configs, they need no parsing.
     */
    @SerializedName("stats_interval_time")
    private long statsIntervalTime;
    @SerializedName("background_task_count")
    private long backgroundTaskCount;
    @SerializedName("background_traffic_threshold")
    private long backgroundTrafficThreshold;
    /**
     * Null when the JSON has no business_traffic_monitor_config object.
     */
    @SerializedName("business_traffic_monitor_config")
    private BusinessTrafficMonitorConfig businessTrafficMonitorConfig;

    public long getStatsIntervalTime() {
        return statsIntervalTime;
    }

    public void setStatsIntervalTime(long statsIntervalTime) {
        this.statsIntervalTime = statsIntervalTime;
    }

    public long getBackgroundTaskCount() {
        return backgroundTaskCount;
    }

    public void setBackgroundTaskCount(long backgroundTaskCount) {
        this.backgroundTaskCount = backgroundTaskCount;
    }

    public long getBackgroundTrafficThreshold() {
        return backgroundTrafficThreshold;
    }

    public void setBackgroundTrafficThreshold(long backgroundTrafficThreshold) {
        this.backgroundTrafficThreshold = backgroundTrafficThreshold;
    }

    public BusinessTrafficMonitorConfig getBusinessTrafficMonitorConfig() {
        return businessTrafficMonitorConfig;
    }

    public void setBusinessTrafficMonitorConfig(BusinessTrafficMonitorConfig businessTrafficMonitorConfig) {
        this.businessTrafficMonitorConfig = businessTrafficMonitorConfig;
    }
}
