/*
 * Describes the rural home page reply that Gson fills: banners, a message notice, the page's
 * module lists, a mourning-mode flag and organisation info, all nested under result. Any nested
 * object or list is null when its key is absent, so readers must check it before use.
 */
package com.valdanor.station.rural.home.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;

import java.util.List;

public class RuralHomeData extends StationBaseHttpEntity {

    /**
     * Has no SerializedName, so Gson matches the key by the field name itself.
     */
    public Result result;

    public class Result {
        @SerializedName("banner_info_list")
        public List<BannerEntity> bannerList;

        @SerializedName("msg_notify")
        public MsgNotify msgNotify;

        @SerializedName("page_modules")
        public PageModules modules;

        @SerializedName("open_mourning_mode")
        public boolean openMourningMode;

        @SerializedName("org_info")
        public OrgInfo orgInfo;

    }

    public class PageModules {
        @SerializedName("top_statistics_modules")
        public List<HomeCommonItem> topStatisticsModules;

        @SerializedName("operate_modules")
        public List<HomeCommonItem> operateModules;

        @SerializedName("bottom_modules")
        public List<BottomModule> bottomModules;

        @SerializedName("todo_statistics_modules")
        public List<HomeCommonItem> todoStatisticsModules;
    }

    public class MsgNotify {
        /**
         * The field names mirror the JSON keys directly, so renaming a field changes what Gson
         * reads.
         */
        public int unread_msg_count;
        public String icon;
    }

    public class BottomModule {
        public String icon;
        public String desc;
        public String link_url;
        /**
         * count is a String here, unlike the numeric unread count in MsgNotify.
         */
        public String count;
        public String selected_icon;
        public String scene;
    }

    public class HomeCommonItem {
        public String icon;
        public String desc;
        public String link_url;
        public String count;
        public String scene;
        public String forbidden_msg;
    }

}
