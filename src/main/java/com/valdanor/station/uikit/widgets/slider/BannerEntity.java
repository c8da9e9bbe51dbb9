/*
 * Serializable data model for a slider banner item, filled by field name or Gson SerializedName
 * keys, with nested image text and extra tracking fields.
 */
package com.valdanor.station.uikit.widgets.slider;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;

import java.io.Serializable;

public class BannerEntity implements Serializable {
    public BannerInfo on_image_info;
    public int banner_type;
    public String banner_key;
    public String h5_url;
    public String h5_image;
    public BannerExt ext;

    public static class BannerInfo implements Serializable {

        public boolean is_experiment;
        public boolean enter_subsidy_gained_flag;

        public String settle_amount;
        public String package_amount;
        public String main_heading;
        public String sub_heading;

        /**
         * Static check on a passed amount string, not on this object's fields: true only when
         * NumberUtils2 parses it to a positive number.
         */
        public static boolean isValid(String settleAmount) {
            return NumberUtils2.parseNumber(settleAmount) > 0;
        }

        @Override
        public String toString() {
            // Prints only the two amount fields.
            return "BannerInfo{" +
                    "settle_amount='" + settle_amount + '\'' +
                    ", package_amount='" + package_amount + '\'' +
                    '}';
        }
    }

    /**
     * JSON keys differ from the Java names where SerializedName is given;
     * max_coupon_amount_unit_yuan maps by its own name.
     */
    public static class BannerExt implements Serializable {
        @SerializedName("track_info")
        public String trackInfo;
        @SerializedName("goods_id")
        public String goodsId;
        @SerializedName("station_code")
        public String stationCode;
        public String max_coupon_amount_unit_yuan;
    }
}
