package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "content" of a crash report, joining its parts under the report id.
 */
public class CrashContentBuilder {

    public static JSONObject build(String id, JSONObject appBase, JSONObject deviceBase, JSONObject crashInfoBase,
                                   JSONArray threadBases, JSONArray allThreadNameAndPriority) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("appBase", appBase);
        json.put("deviceBase", deviceBase);
        json.put("crashInfoBase", crashInfoBase);
        json.put("threadBases", threadBases == null ? new JSONArray() : threadBases);
        json.put("allThreadNameAndPriority", allThreadNameAndPriority == null ? new JSONArray() : allThreadNameAndPriority);
        return json;
    }
}
