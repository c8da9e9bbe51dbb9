/*
 * Gson model for the settings page: result bundles the basic setting rows, an about link,
 * elder-mode support and the transact-station entry. SettingItem and AccountInfo keep their fields
 * private behind getters, while the other nested classes expose public fields. Each row's ext
 * holds account details such as phone, WeChat, password, complaint numbers and an appraise block.
 * Gson fills all of these reflectively from the annotated snake_case keys, so any missing key
 * leaves null, false or 0.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * Desc：设置响应体
 */
public class SettingsResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public SettingsResult result;

    /**
     * elder mode info
     */
    public static class ElderModeInfo {
        @SerializedName("elder_mode_support")
        public boolean elderModeSupport;

        /**
         * Read on its own; nothing here checks elderModeSupport before the url is used.
         */
        @SerializedName("url")
        public String url;
    }

    /**
     * settings result info
     */
    public static class SettingsResult {
        /**
         * Kept in the order of the JSON array; each row may carry an AccountInfo in ext.
         */
        @SerializedName("basic_setting")
        public List<SettingItem> basicSetting;

        @SerializedName("about")
        public AboutInfo about;

        @SerializedName("elder_mode")
        public ElderModeInfo elderMode;

        @SerializedName("transact_station")
        public TransactInfo transactStation;
    }

    /**
     * about info
     */
    public static class AboutInfo {
        @SerializedName("url")
        public String url;
    }
    public static class TransactInfo {

        /**
         * The colour is kept as a raw string; nothing here parses it or checks its format.
         */
        @SerializedName("order_status_desc_color")
        public String orderStatusDescColor;

        @SerializedName("order_status_desc")
        public String orderStatusDesc;

        /**
         * Defaults to false when show_transact is absent.
         */
        @SerializedName("show_transact")
        public boolean showTransact;

        @SerializedName("url")
        public String url;
    }

    /**
     * One row of basic settings, read only through getters; the row's ext is null when the JSON
     * has no ext object.
     */
    public class SettingItem {

        @SerializedName("code")
        private String code;

        @SerializedName("link_url")
        private String linkUrl;

        @SerializedName("name")
        private String name;

        /**
         * Exposed through hasChildren() rather than through an is-prefixed getter.
         */
        @SerializedName("has_children")
        private boolean hasChildren;

        @SerializedName("type")
        private int type;

        /**
         * Every row's ext uses the AccountInfo shape, so all rows are read with the same set of
         * fields.
         */
        @SerializedName("ext")
        private AccountInfo ext;

        public AccountInfo getExt() {
            return ext;
        }

        public String getCode() {
            return code;
        }

        public boolean hasChildren() {
            return hasChildren;
        }

        public String getName() {
            return name;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Account details read through getters, except appraise, which is a public field.
     */
    public class AccountInfo {

        @SerializedName("status")
        private int status;

        @SerializedName("reason")
        private String reason;

        @SerializedName("mobile")
        private String mobile;

        /**
         * Paired with mobile and read through isMobileUpdate().
         */
        @SerializedName("mobile_update")
        private boolean mobileUpdate;

        @SerializedName("we_chat_nick_name")
        private String weChatNickName;

        @SerializedName("has_we_chat")
        private boolean hasWeChat;

        @SerializedName("we_chat_update")
        private boolean weChatUpdate;

        @SerializedName("complaint_mobile")
        private String complaintMobile;

        @SerializedName("complaint_mobile_update")
        private boolean complaintMobileUpdate;

        /**
         * Read through hasPassword(); false when has_password is absent.
         */
        @SerializedName("has_password")
        private boolean hasPassword;

        @SerializedName("other_complaint_mobile")
        private String otherComplaintMobile;

        /**
         * The delete and add flags come from independent keys, and each is read by its own getter.
         */
        @SerializedName("other_complaint_mobile_del")
        private boolean otherComplaintMobileDel;

        @SerializedName("other_complaint_mobile_add")
        private boolean otherComplaintMobileAdd;

        /**
         * Arrives as its own key next to other_complaint_mobile, so nothing here derives one value
         * from the other.
         */
        @SerializedName("other_complaint_mobile_mosaic")
        private String otherComplaintMobileMosaic;

        /**
         * Public, unlike the other AccountInfo fields, and has no getter; null when appraise is
         * absent.
         */
        @SerializedName("appraise")
        public AppraiseInfo appraise;

        public int getStatus() {
            return status;
        }

        public String getReason() {
            return reason;
        }

        public String getMobile() {
            return mobile;
        }

        public boolean isMobileUpdate() {
            return mobileUpdate;
        }

        public boolean hasPassword() {
            return hasPassword;
        }

        public boolean hasWeChat() {
            return hasWeChat;
        }

        public boolean isWeChatUpdate() {
            return weChatUpdate;
        }

        public String getWeChatNickName() {
            return weChatNickName;
        }

        public boolean isComplaintMobileUpdate() {
            return complaintMobileUpdate;
        }

        public String getComplaintMobile() {
            return complaintMobile;
        }

        public String getOtherComplaintMobileMosaic() {
            return otherComplaintMobileMosaic;
        }

        public String getOtherComplaintMobile() {
            return otherComplaintMobile;
        }

        public boolean isOtherComplaintMobileAdd() {
            return otherComplaintMobileAdd;
        }

        public boolean isOtherComplaintMobileDel() {
            return otherComplaintMobileDel;
        }

    }

    public static class AppraiseInfo {

        @SerializedName("text")
        public String text;
        @SerializedName("status")
        public int status;
        /**
         * Left false when disable is missing.
         */
        @SerializedName("disable")
        public boolean disable;

        @SerializedName("appraise_detail_url")
        public String appraiseDetailUrl;

    }
}
