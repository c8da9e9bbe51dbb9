/*
 * Exposes performance data: the metric is the app CPU rate from DeviceUtil2, and both JSON
 * accessors return null.
 */
package com.valdanor.el.v8.bridge;

import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;

import org.json.JSONObject;

public class PerfStatsBridge {
    public static double getPerfMetric() {
        return DeviceUtil2.getAppCpuRate();
    }

    public static JSONObject getPerfExtra() {
        return null;
    }

    public static JSONObject getPerfDetail() {
        return null;
    }
}
