/*
 * Gson-mapped settings for one entry: background and mobile traffic thresholds and monitor
 * intervals, each read from the JSON key named in its @SerializedName annotation.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

import com.google.gson.annotations.SerializedName;

public class BusinessMultiTrafficConfig {

    /**
     * All four values are kept as Strings, so numeric thresholds and intervals must be parsed by
     * the caller; a key absent from the JSON leaves its field null.
     */
    @SerializedName("background_traffic_threshold")
    private String backgroundTrafficThreshold;
    @SerializedName("mobile_traffic_threshold")
    private String mobileTrafficThreshold;

    public String getBackgroundTrafficThreshold() {
        return backgroundTrafficThreshold;
    }

    public String getMobileTrafficThreshold() {
        return mobileTrafficThreshold;
    }

    public String getMobileMonitorInterval() {
        return mobileMonitorInterval;
    }

    public String getBackgroundMonitorInterval() {
        return backgroundMonitorInterval;
    }

    /**
     * These fields are declared after the getters that use them; field order does not affect
     * access in Java, and Gson matches fields by the annotated name.
     */
    @SerializedName("mobile_monitor_interval")
    private String mobileMonitorInterval;
    @SerializedName("background_monitor_interval")
    private String backgroundMonitorInterval;

    public void setBackgroundTrafficThreshold(String backgroundTrafficThreshold) {
        this.backgroundTrafficThreshold = backgroundTrafficThreshold;
    }

    public void setMobileTrafficThreshold(String mobileTrafficThreshold) {
        this.mobileTrafficThreshold = mobileTrafficThreshold;
    }

    public void setMobileMonitorInterval(String mobileMonitorInterval) {
        this.mobileMonitorInterval = mobileMonitorInterval;
    }

    public void setBackgroundMonitorInterval(String backgroundMonitorInterval) {
        this.backgroundMonitorInterval = backgroundMonitorInterval;
    }
}
