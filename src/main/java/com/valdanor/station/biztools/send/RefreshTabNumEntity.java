/*
 * Gson model for tab badge data. The result holds an app_total count and a tip_map with three
 * lists of TabRedPoint, one each for home_bar, home_entry and app_message. Each point carries a
 * scene key, show flags, a numeric count and an optional icon described by TipRedDot.
 */
package com.valdanor.station.biztools.send;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 刷新tab所需的数字的开通信息
 */
public class RefreshTabNumEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public TabNumResult tabNumResult;

    public static class TabNumResult {
        @SerializedName("app_total")
        public int appTotal;
        @SerializedName("tip_map")
        public TabTipMap tipMap;

        public static class TabTipMap {
            @SerializedName("home_bar")
            public List<TabRedPoint> homeBar;
            @SerializedName("home_entry")
            public List<TabRedPoint> homeEntry;
            @SerializedName("app_message")
            public List<TabRedPoint> appMessage;
        }
    }

    public static class TabRedPoint {
        @SerializedName("scene")
        public String scene;
        @SerializedName("show")
        public boolean show;
        @SerializedName("red_point")
        public int redPoint;

        @SerializedName("red_point_show")
        public boolean redPointShow;

        @SerializedName("tips_red_dot")
        public TipRedDot tipsRedDot;
    }

    public static class TipRedDot implements Serializable {
        /**
         * These fields have no SerializedName, so Gson matches JSON keys to the field names.
         */
        public String icon_url;
        public float width;
        public float height;

        public boolean valid() {
            // An icon counts as usable only with a non-empty URL and positive width and height.
            // For example, width 0 gives false.
            return !TextUtils.isEmpty(icon_url) && width > 0 && height > 0;
        }
    }
}
