/*
 * A named message whose payload is a JSONObject filled through put.
 */
package com.valdanor.pinduoduo.basekit.message;

import com.valdanor.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage {

    public JSONObject data;
    public String name;
    private final String tag = "Message0";

    public JsonMessage() {
        this.data = new JSONObject();
    }

    public JsonMessage(String name) {
        this.data = new JSONObject();
        this.name = name;
    }

    public void put(String key, Object value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            Logger.e("Message0", e);
        }
    }
}
