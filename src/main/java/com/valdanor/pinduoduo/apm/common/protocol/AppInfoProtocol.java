package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "appBase" part of an ANR report: the app, its environment and the extra data
 * ("otherData").
 */
public class AppInfoProtocol {

    public static JSONObject build(String packageName, String osType, String osVersion, String cpuInfo,
                                   String token, String networkState, String appEnv, String uin, String channel,
                                   boolean mainProcess, String jsonExtra, JSONObject otherData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", packageName);
        json.put("osType", osType);
        json.put("osVersion", osVersion);
        json.put("cpuInfo", cpuInfo);
        json.put("token", token);
        json.put("networkState", networkState);
        json.put("appEnv", appEnv);
        json.put("uin", uin);
        json.put("channel", channel);
        json.put("mainProcess", mainProcess);
        json.put("jsonExtra", jsonExtra);
        json.put("otherData", otherData == null ? new JSONObject() : otherData);
        return json;
    }
}
