/*
 * Wraps a JSONObject seeded from EnvInfo.buildInfo() so that callers can add string fields and
 * serialize the result. If parsing the seed fails, json stays null: put then does nothing and
 * toJsonString returns an empty string.
 */
package com.valdanor.pinduoduo.lego.v8.envinfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvJson {
    private JSONObject json;


    public EnvJson() {
        try {
            json = new JSONObject(EnvInfo.buildInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, String value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString() {
        if (json == null) {
            return "";
        }
        return json.toString();
    }
}
