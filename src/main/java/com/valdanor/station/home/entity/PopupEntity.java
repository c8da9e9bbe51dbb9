package com.valdanor.station.home.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One popup of the home page's popup list (DialogListResponse): what the dialog shows, where its
 * button leads, and the callback that is told when the popup is confirmed.
 */
public class PopupEntity {
    @SerializedName("popup_key")
    public String popupKey;

    @SerializedName("bus_popup_key")
    public String busPopupKey;

    @SerializedName("title")
    public String title;

    @SerializedName("content")
    public String content;

    @SerializedName("content_html")
    public String contentHtml;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("close_text")
    public String closeText;

    @SerializedName("jump_text")
    public String jumpText;

    @SerializedName("jump_url")
    public String jumpUrl;

    @SerializedName("callback_url")
    public String callbackUrl;

    @SerializedName("confirm_params")
    public String confirmParams;

    @Override
    public String toString() {
        return "PopupEntity{popupKey=" + popupKey + ", busPopupKey=" + busPopupKey + ", title=" + title + '}';
    }
}
