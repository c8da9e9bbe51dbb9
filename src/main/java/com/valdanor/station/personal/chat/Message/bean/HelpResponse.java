/*
 * Gson bean for a help card tied to one course by id, name and URL, with tip links and a resolved
 * and an unresolved button, each carrying tracking data. FaqResponse also uses its TipItem and
 * ButtonInfo types, so changing their fields or keys changes how both cards parse.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;

import java.util.List;
import java.util.Map;

public class HelpResponse implements BaseInfo {
    @SerializedName("key")
    public String key;
    @SerializedName("data")
    public HelpCardData data;

    public static class HelpCardData {
        @SerializedName("title")
        public String title;
        @SerializedName("course_id")
        public String courseId;
        @SerializedName("course_name")
        public String courseName;
        @SerializedName("course_url")
        public String courseUrl;
        @SerializedName("tip_list")
        public List<TipItem> tipList;
        @SerializedName("resolved")
        public ButtonInfo resolved;
        @SerializedName("unresolved")
        public ButtonInfo unresolved;
        @SerializedName("track_info")
        public Map<String, String> trackInfo;
    }

    public static class TipItem {
        @SerializedName("text")
        public String text;
        @SerializedName("link_url")
        public String linkUrl;
        @SerializedName("track_info")
        public Map<String, String> trackInfo;
    }

    public static class ButtonInfo {
        @SerializedName("text")
        public String text;
        @SerializedName("icon")
        public String icon;
        /**
         * A primitive int, so a missing button_status key reads as 0 and cannot be told apart from
         * an explicit 0.
         */
        @SerializedName("button_status")
        public int buttonStatus;
        @SerializedName("button_id")
        public String buttonId;
        @SerializedName("track_info")
        public Map<String, String> trackInfo;
    }
}
