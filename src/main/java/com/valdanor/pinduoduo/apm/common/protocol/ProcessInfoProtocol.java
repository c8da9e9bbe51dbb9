package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "processBase" part of an ANR report: when it was sent and how long the process had run,
 * in seconds, under the report's data code.
 */
public class ProcessInfoProtocol {

    public static JSONObject build(long reportTime, String dataCode, long usageDuration) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("reportTime", reportTime);
        json.put("dataCode", dataCode);
        json.put("usageDuration", usageDuration);
        return json;
    }
}
