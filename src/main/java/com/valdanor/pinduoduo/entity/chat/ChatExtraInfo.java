/*
 * Holds a numeric display type together with a raw org.json object of extra fields, which is kept
 * as given and must be parsed by whoever reads it.
 */
package com.valdanor.pinduoduo.entity.chat;

import org.json.JSONObject;

public class ChatExtraInfo {
    private int displayType;
    private JSONObject extra_info;

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public JSONObject getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(JSONObject extra_info) {
        this.extra_info = extra_info;
    }
}
