/*
 * Gson model for the send page. The result carries the station name, address and background image,
 * along with flags for self-post jumping, master, village box and home grey. It also has a button
 * block with content, cancel and confirm texts, a jump URL and a content link. Inside the button,
 * an agreement block supplies two title and URL pairs plus read-notice text. A confirm_popup block
 * provides the popup type, title, content, highlighted phrases, confirm text and a dispose URL.
 * PopupInfo here is nested in SendPageResult and is a separate class from the
 * SendPopupResponse.PopupInfo used by DialogViewWithOption.
 */
package com.valdanor.station.biztools.send;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class SendPageResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public SendPageResult result;

    public static class SendPageResult {
        @SerializedName("station_name")
        public String stationName;
        @SerializedName("station_address")
        public String stationAddress;
        @SerializedName("background_image_url")
        public String backgroundImageUrl;
        @SerializedName("jump_self_post")
        public boolean jumpSelfPost;
        /**
         * The button field stays null when the response has no button key, so readers must check
         * it.
         */
        @SerializedName("button")
        public ButtonInfo button;
        @SerializedName("is_master")
        public boolean isMaster;
        @SerializedName("is_village_box")
        public boolean isVillageBox;
        @SerializedName("hit_home_grey")
        public boolean hitHomeGrey;

        public static class ButtonInfo {
            @SerializedName("content")
            public String content;
            @SerializedName("cancel_text")
            public String cancelText;
            @SerializedName("confirm_text")
            public String confirmText;
            @SerializedName("jump_url")
            public String jumpUrl;
            @SerializedName("content_link_text")
            public String contentLinkText;
            @SerializedName("content_link")
            public String contentLink;
            @SerializedName("agreement")
            public AgreementInfo agreement;
            /**
             * This holds the nested PopupInfo defined below, not the dialog's popup type.
             */
            @SerializedName("confirm_popup")
            public PopupInfo confirmPopup;
        }

        public static class AgreementInfo {
            @SerializedName("agreement_title")
            public String agreementTitle;
            @SerializedName("agreement_url")
            public String agreementUrl;
            @SerializedName("user_read_content")
            public String userReadContent;
            @SerializedName("ticket_agreement_url")
            public String ticketAgreementUrl;
            @SerializedName("ticket_agreement_title")
            public String ticketAgreementTitle;
        }

        public static class PopupInfo {
            @SerializedName("popup_type")
            public String popupType;
            @SerializedName("title")
            public String title;
            @SerializedName("content")
            public String content;
            /**
             * This list of highlighted phrases is kept separate from the content string.
             */
            @SerializedName("highlight_content_list")
            public List<String> highlightContentList;
            @SerializedName("confirm_text")
            public String confirmText;
            @SerializedName("dispose_url")
            public String disposeUrl;
        }
    }
}
