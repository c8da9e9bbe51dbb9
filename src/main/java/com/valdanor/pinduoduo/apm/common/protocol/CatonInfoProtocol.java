package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ANR itself ("catonSceneBase"): its id, the app state, the threads, when it happened and
 * whether the app was in front. The report carries it as a one-item list.
 */
public class CatonInfoProtocol {

    public static JSONArray build(String eventId, JSONObject appState, JSONArray catonItems, JSONArray otherInfo,
                                  float cpuUsage, long occurredTime, boolean foreground) throws JSONException {
        JSONObject scene = new JSONObject();
        scene.put("eventId", eventId);
        scene.put("appState", appState);
        scene.put("threads", catonItems == null ? new JSONArray() : catonItems);
        scene.put("otherInfo", otherInfo == null ? new JSONArray() : otherInfo);
        scene.put("cpuUsage", cpuUsage);
        scene.put("occurredTime", occurredTime);
        scene.put("foreground", foreground);
        scene.put("pageLog", "");
        JSONObject item = new JSONObject();
        item.put("catonSceneBase", scene);
        JSONArray items = new JSONArray();
        items.put(item);
        return items;
    }
}
