/*
 * Gson model of the package detail response. The result block holds the order itself, the
 * operation logs with their images and tip dialog, the courier track entries that TrackInfoAdapter
 * lists, contact buttons, and a few URL and light fields. ImageItem and TextBlock sit at the outer
 * level and are referenced from the log entries.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;

import java.util.List;

public class DetailEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public ResultDTO result;


    @SerializedName("verify_auth_token")
    public String verifyAuthToken;

    @SerializedName("show_backend")
    public boolean showBackend;

    public static class ResultDTO {

        /**
         * Either key fills this field. If a payload holds both, Gson keeps the value it reads
         * last.
         */
        @SerializedName(value = "delivery_order", alternate = "candidate_package")
        public DeliveryOrder deliveryOrder;
        /**
         * This is a second order object of the same type under its own key; it is not merged with
         * deliveryOrder.
         */
        @SerializedName("delivery_site_order")
        public DeliveryOrder deliverySiteOrder;

        @SerializedName("logs")
        public List<LogsDTO> logs;
        @SerializedName("contact_button_list")
        public List<PackageDetailCardModel> contactButtonList;
        @SerializedName("show_phone_icon")
        public boolean showPhoneIcon;
        @SerializedName("track_infos")
        public List<TrackInfosDTO> trackInfos;

        @SerializedName("light_content")
        public String lightContent;
        @SerializedName("light_sn")
        public String lightSn;

        @SerializedName("notify_url")
        public String notifyUrl;
        /**
         * The field name differs from its JSON key, monitor_replay_url.
         */
        @SerializedName("monitor_replay_url")
        public String replayUrl;

        public static class LogsDTO {
            /**
             * Neither this field nor out_mobile_text has an annotation, so their snake_case field
             * names are the JSON keys.
             */
            public String unique_id;

            @SerializedName("site_code")
            public String siteCode;
            @SerializedName("site_order_sn")
            public String siteOrderSn;
            @SerializedName("action_type")
            public String actionType;
            @SerializedName("operate_mode")
            public String operateMode;
            @SerializedName("action_type_desc")
            public String actionTypeDesc;
            public String out_mobile_text;
            @SerializedName("gmt_create")
            public String gmtCreate;
            /**
             * logId and pushStatus stay 0 when their keys are missing.
             */
            @SerializedName("log_id")
            public int logId;
            @SerializedName("show_img")
            public boolean showImg;
            @SerializedName("push_status")
            public int pushStatus;
            @SerializedName("push_status_desc")
            public String pushStatusDesc;
            @SerializedName("push_color")
            public String pushColor;
            @SerializedName("content")
            public String content;

            /**
             * The JSON key is sms_send_fail_reason.
             */
            @SerializedName("sms_send_fail_reason")
            public String failReason;
            @SerializedName("image_info_list")
            public List<ImageItem> imageInfoList;
            @SerializedName("push_status_tip_dialog")
            public TextBlock tipDialog;
        }


        public static class TrackInfosDTO {

            /**
             * TrackInfoViewHolder shows all three strings as they are; none of them is parsed.
             */
            @SerializedName("desc")
            public String desc;
            @SerializedName("status")
            public String status;
            @SerializedName("time")
            public String time;

        }
    }

    public static class ImageItem {
        @SerializedName("image_id")
        public String imageId;
        @SerializedName("image_url")
        public String imageUrl;
    }

    public static class TextBlock {
        @SerializedName("title")
        public String title;
        @SerializedName("content")
        public String content;
    }


}
