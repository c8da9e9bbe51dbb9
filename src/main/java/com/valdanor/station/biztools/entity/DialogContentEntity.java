/*
 * Gson-mapped description of a server-driven dialog: its texts, buttons, links, images, rich and
 * custom content, and loading options. hasContent tells whether there is any text to show, and
 * toString builds a debug string from most of the fields.
 */
package com.valdanor.station.biztools.entity;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Fields that are absent from the JSON stay null or 0. The exceptions are confirmAction, which
 * stays 10, and visible, which stays true because transient fields are skipped by Gson.
 */
public class DialogContentEntity {

    //title 标题
    @SerializedName("title")
    public String title;
    //content 内容
    @SerializedName("content")
    public String content;
    //取消按钮文案
    @SerializedName("cancel_text")
    public String cancelText;
    //确定按钮文案
    @SerializedName("confirm_text")
    public String confirmText;
    //confirm跳链
    @SerializedName("confirm_link")
    public String confirmLink;
    //confirm_schema deeplink
    @SerializedName("confirm_schema")
    public String confirmSchema;
    //popupId 弹窗来源id
    @SerializedName("popup_key")
    public String popupKey;
    // 顶部图片链接
    @SerializedName("background_image_app_url")
    public String backgroundImageAppUrl;
    // 内容富文本
    @SerializedName("content_rich")
    public String contentRich;
    // 取消倒计时
    @SerializedName("cancel_countdown")
    public int cancelCountdown;
    @SerializedName("confirm_params")
    public String confirmParams;
    // 自定义content内容 区别于contentRich
    @SerializedName("custom_content")
    public JsonElement customContent;
    // 弹窗解决链接
    @SerializedName("dispose_url")
    public String disposeUrl;

    @SerializedName("bus_popup_key")
    public String busPopupKey;

    // dialog展现形式
    @SerializedName("popup_type")
    public int popupType;
    // dialog顶部图片
    @SerializedName("content_image_app")
    public String contentImageApp;

    @SerializedName("confirm_package")
    public String confirmPackage;

    /**
     * The class has an implicit no-arg constructor, so Gson runs this initializer first. The value
     * stays 10 unless the JSON holds confirm_action.
     */
    @SerializedName("confirm_action")
    public int confirmAction = 10;

    @SerializedName("load_type")
    public int loadType;

    // 需要加载的lego
    @SerializedName("lego_url")
    public String legoUrl;

    // 需要播放的音频
    @SerializedName("audio_url")
    public String audioUrl;

    // 需要曝光的页面sn
    @SerializedName("host_page_sn")
    public String hostPageSn;

    // dialog是否可见
    public transient boolean visible = true;

    @Override
    public String toString() {
        // Some fields are printed under other labels: popupKey as popupId and busPopupKey as
        // bus_popup_key. confirmAction, loadType, audioUrl, hostPageSn and visible are left out.
        return "DialogContentEntity{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", cancelText='" + cancelText + '\'' +
                ", confirmText='" + confirmText + '\'' +
                ", confirmLink='" + confirmLink + '\'' +
                ", confirmSchema='" + confirmSchema + '\'' +
                ", popupId='" + popupKey + '\'' +
                ", backgroundImageAppUrl='" + backgroundImageAppUrl + '\'' +
                ", contentRich='" + contentRich + '\'' +
                ", cancelCountDown=" + cancelCountdown +
                ", confirmParams='" + confirmParams + '\'' +
                ", customContent=" + customContent +
                ", disposeUrl='" + disposeUrl + '\'' +
                ", bus_popup_key='" + busPopupKey + '\'' +
                ", popupType=" + popupType +
                ", contentImageApp='" + contentImageApp + '\'' +
                ", confirmPackage='" + confirmPackage + '\'' +
                ", legoUrl='" + legoUrl + '\'' +
                '}';
    }

    /**
     * True when title, content or contentRich has text. customContent, images and button texts are
     * not checked, so a dialog holding only customContent returns false.
     */
    public boolean hasContent(){
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(content) || !TextUtils.isEmpty(contentRich);
    }
}
