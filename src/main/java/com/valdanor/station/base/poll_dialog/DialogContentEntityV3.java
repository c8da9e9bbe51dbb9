/*
 * Gson-mapped popup item from the poll response; the delegate plays audioUrl when popupType is 90,
 * then reports popupKey to the server and tracks it with busPopupKey.
 */
package com.valdanor.station.base.poll_dialog;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * 弹窗内容
 */
public class DialogContentEntityV3 {
    @SerializedName("popup_key")
    public String popupKey;     // 弹窗key，播报成功后把该key上报回来
    @SerializedName("popup_type")
    public int popupType;       // 弹窗类型
    @SerializedName("audio_url")
    public String audioUrl;     // 播报URL

    @SerializedName("bus_popup_key")
    public String busPopupKey;  // 业务弹窗key

    @NonNull
    @Override
    public String toString() {
        return "DialogContentEntity{, popupId='" + popupKey + '\'' + ", popupType=" + popupType + ", audioUrl='" + audioUrl + '\'' + ", busPopupKey='" + busPopupKey + '\'' + '}';
    }
}
