/*
 * Gson model for rural tab badges. It holds a flat tip_list of dots, each with a scene, show
 * flags, a numeric and a text count, and an optional icon. TipRedDot here uses double sizes but
 * the same validity rule.
 */
package com.valdanor.station.biztools.send;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;
import java.util.List;

public class RuralTabDotEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public RuralTabDotList tabDotResult;

    public static class RuralTabDot {
        @SerializedName("scene")
        public String scene;
        @SerializedName("show")
        public boolean show;
        @SerializedName("red_point")
        public int redPoint;
        @SerializedName("text_red_point")
        public String textRedPoint;

        /**
         * Because the field is transient, Gson and Java serialization both skip it, so it holds
         * only values set in memory.
         */
        public transient String transientText;

        @SerializedName("red_point_show")
        public boolean redPointShow;

        @SerializedName("tips_red_dot")
        public TipRedDot tipsRedDot;
    }

    public static class RuralTabDotList {
        @SerializedName("tip_list")
        public List<RuralTabDot> tipList;
    }

    public static class TipRedDot implements Serializable {
        public String icon_url;
        public double width;
        public double height;

        public boolean valid() {
            // This returns true only when icon_url is non-empty and both sizes are greater than
            // zero.
            return !TextUtils.isEmpty(icon_url) && width > 0 && height > 0;
        }
    }
}
