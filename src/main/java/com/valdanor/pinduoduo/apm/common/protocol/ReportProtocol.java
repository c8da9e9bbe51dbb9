package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "content" of an ANR report, joining its parts under the event id.
 */
public class ReportProtocol {

    public static JSONObject build(String eventId, String pageUrl, JSONObject appBase, JSONObject deviceBase,
                                   JSONObject processBase, JSONArray catonItems, JSONArray threadStorageInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventId", eventId);
        json.put("pageUrl", pageUrl);
        json.put("appBase", appBase);
        json.put("deviceBase", deviceBase);
        json.put("processBase", processBase);
        json.put("catonItems", catonItems == null ? new JSONArray() : catonItems);
        json.put("threadStorageInfo", threadStorageInfo == null ? new JSONArray() : threadStorageInfo);
        return json;
    }
}
