/*
 * Gson-mapped traffic monitoring settings: a map from string keys to per-entry
 * BusinessMultiTrafficConfig objects, alongside default mobile and background thresholds and
 * monitor intervals. Each field is read from the JSON key in its @SerializedName annotation and
 * exposed through a plain getter and setter.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BusinessTrafficMonitorConfig {

    /**
     * Each JSON object value under multi_traffic_configs becomes a BusinessMultiTrafficConfig
     * under the key the JSON supplies; if the key is missing, the map stays null.
     */
    @SerializedName("multi_traffic_configs")
    private Map<String, BusinessMultiTrafficConfig> multiTrafficConfigs;
    /**
     * Like the per-entry values, the defaults are Strings and stay null when absent from the JSON.
     */
    @SerializedName("default_mobile_monitor_interval")
    private String defaultMobileMonitorInterval;
    @SerializedName("default_background_monitor_interval")
    private String defaultBackgroundMonitorInterval;
    @SerializedName("default_background_threshold")
    private String defaultBackgroundThreshold;
    @SerializedName("default_mobile_threshold")
    private String defaultMobileThreshold;

    public Map<String, BusinessMultiTrafficConfig> getMultiTrafficConfigs() {
        return multiTrafficConfigs;
    }

    public String getDefaultMobileMonitorInterval() {
        return defaultMobileMonitorInterval;
    }

    public String getDefaultBackgroundMonitorInterval() {
        return defaultBackgroundMonitorInterval;
    }

    public String getDefaultBackgroundThreshold() {
        return defaultBackgroundThreshold;
    }

    public String getDefaultMobileThreshold() {
        return defaultMobileThreshold;
    }

    public void setMultiTrafficConfigs(Map<String, BusinessMultiTrafficConfig> multiTrafficConfigs) {
        this.multiTrafficConfigs = multiTrafficConfigs;
    }

    public void setDefaultMobileMonitorInterval(String defaultMobileMonitorInterval) {
        this.defaultMobileMonitorInterval = defaultMobileMonitorInterval;
    }

    public void setDefaultBackgroundMonitorInterval(String defaultBackgroundMonitorInterval) {
        this.defaultBackgroundMonitorInterval = defaultBackgroundMonitorInterval;
    }

    public void setDefaultBackgroundThreshold(String defaultBackgroundThreshold) {
        this.defaultBackgroundThreshold = defaultBackgroundThreshold;
    }

    public void setDefaultMobileThreshold(String defaultMobileThreshold) {
        this.defaultMobileThreshold = defaultMobileThreshold;
    }
}
