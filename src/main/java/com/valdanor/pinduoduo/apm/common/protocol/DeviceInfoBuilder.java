package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "deviceBase" part of a crash report: the device and its system.
 */
public class DeviceInfoBuilder {

    public static JSONObject build(String appId, String deviceId, String brand, String model, String buildDisplay,
                                   String cpuAbi, String osVersion, String channelCode, String country,
                                   float sdCardFreeSize) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appId", appId);
        json.put("deviceId", deviceId);
        json.put("brand", brand);
        json.put("model", model);
        json.put("buildDisplay", buildDisplay);
        json.put("cpuAbi", cpuAbi);
        json.put("osVersion", osVersion);
        json.put("channelCode", channelCode);
        json.put("country", country);
        json.put("sdCardFreeSize", sdCardFreeSize);
        return json;
    }
}
