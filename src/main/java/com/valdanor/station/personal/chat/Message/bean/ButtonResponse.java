/*
 * Gson-mapped payload for a button chat card. It holds a template identified by main and hash, and
 * data with the body text, the button label, an int status and a click action that carries a
 * button id. The nested types are plain public fields with no logic, so missing JSON keys leave
 * references null and ints 0.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;

public class ButtonResponse implements BaseInfo {
    @SerializedName("template")
    public ButtonTemplate template;
    @SerializedName("data")
    public ButtonData data;

    public static class ButtonTemplate {
        @SerializedName("main")
        public String main;
        @SerializedName("hash")
        public String hash;
    }

    public static class ButtonData {
        @SerializedName("content")
        public String content;
        @SerializedName("button_click_action")
        public ButtonClickAction buttonClickAction;
        @SerializedName("button_text")
        public String buttonText;
        @SerializedName("status")
        public int status;
    }

    public static class ButtonClickAction {
        @SerializedName("button_id")
        public String buttonId;
    }
}
