/*
 * Gson-bound pair of device thresholds read from the low_device_threshold and
 * high_device_threshold keys; field initializers give 2 and 8 when a key is missing.
 */
package com.valdanor.pinduoduo.minos.config;

import com.google.gson.annotations.SerializedName;

public class DeviceThresholdConfig {
    @SerializedName("low_device_threshold")
    private int lowDeviceThreshold = 2;
    @SerializedName("high_device_threshold")
    private int highDeviceThreshold = 8;

    public int getLowDeviceThreshold() {
        return lowDeviceThreshold;
    }

    public int getHighDeviceThreshold() {
        return highDeviceThreshold;
    }
}
