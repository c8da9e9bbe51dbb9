/*
 * Describes the personal page response that Gson fills from JSON. Its result holds wallet and SMS
 * display text with their links, the user name, and two lists of module entries: the main modules
 * and the top modules.
 */
package com.valdanor.station.rural.home.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.biztools.send.RuralTabDotEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;
import java.util.Map;

public class RuralPersonalResponse extends StationBaseHttpEntity {

    /**
     * One module entry; each annotated field is read from the JSON key named in its annotation.
     */
    public static class MineModule {
        @SerializedName("icon")
        public String icon;
        @SerializedName("desc")
        public String desc;
        @SerializedName("group_name")
        public String groupName;
        @SerializedName("link_url")
        public String linkUrl;
        @SerializedName("group_code")
        public String groupCode;
        @SerializedName("red_point")
        public boolean redPoint;
        @SerializedName("extra_param")
        public Map<String, Object> extraParam;
        @SerializedName("scene")
        public String scene;
        /**
         * Transient, so Gson's default exclusion skips it; it stays null after parsing until code
         * assigns it.
         */
        public transient RuralTabDotEntity.RuralTabDot dotEntity;
    }

    public static class PersonalResult {
        /**
         * No annotation, so under Gson's default naming the JSON key is the field name itself.
         */
        public String amount;
        @SerializedName("wallet_show_name")
        public String walletText;
        @SerializedName("wallet_link")
        public String walletLink;
        @SerializedName("sms_discount_content")
        public String smsDiscountContent;
        @SerializedName("remain_sms_count")
        public String remainSmsCount;
        @SerializedName("sms_show_name")
        public String smsText;
        @SerializedName("sms_link")
        public String smsLink;
        @SerializedName("user_name")
        public String username;
        @SerializedName("mine_modules")
        public List<MineModule> mineModules;
        @SerializedName("mine_top_module")
        public List<MineModule> mineTopModules;
    }

    public PersonalResult result;
}
