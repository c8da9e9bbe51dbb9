package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "appBase" part of a crash report: which app, version, channel and user, and the extra data
 * ("otherData") the host and callbacks add.
 */
public class AppInfoBuilder {

    public static JSONObject build(String packageName, String osType, String appVersion, String detailVersionCode,
                                   String channel, String internalNo, String subType, String userId, String appKey,
                                   boolean startedBySystem, boolean userActionSign, JSONObject otherData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", packageName);
        json.put("osType", osType);
        json.put("appVersion", appVersion);
        json.put("detailVersionCode", detailVersionCode);
        json.put("channel", channel);
        json.put("internalNo", internalNo);
        json.put("subType", subType);
        json.put("uin", userId);
        json.put("appKey", appKey);
        json.put("startedBySystem", startedBySystem);
        json.put("userActionSign", userActionSign);
        json.put("otherData", otherData == null ? new JSONObject() : otherData);
        return json;
    }
}
