package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "deviceBase" part of an ANR report: the device and its system.
 */
public class DeviceInfoProtocol {

    public static JSONObject build(String deviceId, String screenSize, String manufacturer, String deviceModel,
                                   String buildVersion, String cpuAbi, String osVersion, String rooted,
                                   String language, float storageLeft) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceId", deviceId);
        json.put("screenSize", screenSize);
        json.put("manufacturer", manufacturer);
        json.put("deviceModel", deviceModel);
        json.put("buildVersion", buildVersion);
        json.put("cpuAbi", cpuAbi);
        json.put("osVersion", osVersion);
        json.put("rooted", rooted);
        json.put("language", language);
        json.put("storageLeft", storageLeft);
        return json;
    }
}
