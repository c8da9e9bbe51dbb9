/*
 * Gson bean for a course card, addressed by key, whose content sits under data.card_info. The
 * content holds body text, tracking maps, a row of icons that each have their own link and
 * tracking, and a list of sort tabs. Each tab has a name, a tab id, a paging flag, a count and its
 * own course list. Two transient ints keep view state on the parsed object itself, so that state
 * is lost whenever the card is parsed again.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;

import java.util.List;
import java.util.Map;

/**
 * Course card response bean.
 */
public class CourseCardResponse implements BaseInfo {

    @SerializedName("key")
    public String key;

    @SerializedName("data")
    public CourseCardWrapper data;

    /**
     * The real content sits one level deeper under "card_info", so data.content can be null even
     * when data is not.
     */
    public static class CourseCardWrapper {
        @SerializedName("card_info")
        public CourseCardContent content;
    }

    public static class CourseCardContent {
        @SerializedName("content")
        public String content;
        @SerializedName("course_track_info")
        public Map<String, String> courseTrackInfo;
        @SerializedName("button_track_info")
        public Map<String, String> buttonTrackInfo;
        @SerializedName("icon_list")
        public List<CourseIcon> iconList;
        @SerializedName("course_sort_list")
        public List<CourseSortTab> courseSortList;

        // Runtime state, not serialized
        public transient int selectedIndex;
        /**
         * Gson skips transient fields, so this and selectedIndex start at 0 on every freshly
         * parsed card.
         */
        public transient int pageIndex;
    }

    public static class CourseIcon {
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("name")
        public String name;
        @SerializedName("link")
        public String link;
        @SerializedName("track_info")
        public Map<String, String> trackInfo;
    }

    public static class CourseSortTab {
        @SerializedName("course_sort_name")
        public String courseSortName;
        @SerializedName("tab_id")
        public String tabId;
        @SerializedName("page_enable")
        public boolean pageEnable;
        /**
         * A primitive int, so an absent count key reads as 0 rather than null.
         */
        @SerializedName("count")
        public int count;
        @SerializedName("course_list")
        public List<CourseItem> courseList;
    }

    public static class CourseItem {
        @SerializedName("course_name")
        public String courseName;
        @SerializedName("course_id")
        public String courseId;
        @SerializedName("course_sort_id")
        public String courseSortId;
    }
}
