package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thread of an ANR report: its name, its frames and, where known, how long and since when
 * it was stuck.
 */
public class CatonItemProtocol {

    public static JSONObject build(String name, int stackFrameNo, long duration, long startTime, JSONArray stackFrames) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("stackFrameNo", stackFrameNo);
        json.put("duration", duration);
        json.put("startTime", startTime);
        json.put("stackFrames", stackFrames == null ? new JSONArray() : stackFrames);
        return json;
    }
}
