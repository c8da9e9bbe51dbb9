/*
 * Gson-mapped device-condition limits: the highest allowed CPU and battery temperatures and the
 * lowest allowed battery level, each keeping its default when the JSON omits the key.
 */
package com.valdanor.pinduoduo.minos.v2.config;

import com.google.gson.annotations.SerializedName;

public class ExceptionConfig {

    @SerializedName("cpu_temperature_max") private float cpuTemperature = 42;  //cpu最大温度允许值
    @SerializedName("battery_percent_min") private float batteryPercent = 0.2f;  //电池电量允许最小值
    @SerializedName("battery_temperature_max") private float batteryTemperature = 37; //电池温度允许最大值


    public float getBatteryPercent() {
        return batteryPercent;
    }

    public float getBatteryTemperature() {
        return batteryTemperature;
    }

    public float getCpuTemperature() {
        return cpuTemperature;
    }

}
