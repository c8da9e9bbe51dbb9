package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;

import java.util.List;

/**
 ** 乡镇端首页Response对象实体类
 */
public class RuralHomeData extends StationBaseHttpEntity {

    public Result result;

    /**
     * Result, PageModules, MsgNotify and BottomModule are inner classes, so creating one with new
     * needs an enclosing RuralHomeData instance. HomeCommonItem and TipRedDot are static and do
     * not.
     */
    public class Result {
        @SerializedName("open_mourning_mode")
        public boolean openMourningMode;
        @SerializedName("banner_info_list")
        public List<BannerEntity> bannerList;

        @SerializedName("page_modules")
        public PageModules modules;

        @SerializedName("msg_notify")
        public MsgNotify msgNotify;

        @SerializedName("org_info")
        public OrgInfo orgInfo;

        //是否是内存缓存数据
        public transient boolean isCache = false;
    }

    public class PageModules {

        /**
         * The JSON key ends in _v2 but the field name does not.
         */
        @SerializedName("top_statistics_modules_v2")
        public List<HomeCommonItem> topStatisticsModules;

        @SerializedName("operate_modules")
        public List<HomeCommonItem> operateModules;

        @SerializedName("todo_statistics_modules")
        public List<HomeCommonItem> todoStatisticsModules;

        @SerializedName("bottom_modules")
        public List<BottomModule> bottomModules;

    }

    public class MsgNotify {
        public int unread_msg_count;
        public String icon;
    }

    public static class HomeCommonItem {
        public String scene;
        public String desc;
        /**
         * count is a string, while red_count is a long that reads as 0 when absent.
         */
        public String count;
        public String icon;
        public String link_url;
        public String forbidden_msg;
        public long red_count;

        @SerializedName("text_red_point")
        public String textRedPoint;

        @SerializedName("tips_red_dot")
        public TipRedDot tipsRedDot;
    }

    public static class TipRedDot {
        // tip图
        @SerializedName("icon_url")
        public String iconUrl;
        // 图片展示宽度
        @SerializedName("width")
        public float width;
        /**
         * Both sizes are floats that read as 0 when absent.
         */
        @SerializedName("height")
        public float height;
    }

    public class BottomModule {
        public String scene;
        public String desc;
        public String count;
        public String link_url;
        public String icon;
        public String selected_icon;
    }
}
