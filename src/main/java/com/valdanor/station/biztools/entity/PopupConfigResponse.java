/*
 * Gson model for a popup configuration: whether to show it, its popup and banner images, target
 * link, cancel text, goods id and station code.
 */
package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PopupConfigResponse extends StationBaseHttpEntity{

    /**
     * Null when the JSON has no result object.
     */
    @SerializedName("result")
    public PopupConfig result;

    /**
     * needShow reads false when absent. goodsId arrives as a string, not a number.
     */
    public static class PopupConfig {

        // 是否显示弹窗提醒
        @SerializedName("need_show")
        public boolean needShow;

        // 弹窗图片地址
        @SerializedName("popup_img_url")
        public String popupImgUrl;
        // 轮播banner图链接
        @SerializedName("banner_img_url")
        public String bannerImgUrl;

        // 跳转链接
        @SerializedName("target_url")
        public String targetUrl;

        // 取消按钮文案
        @SerializedName("cancel_button_text")
        public String cancelButtonText;

        // 站点带货goodsId
        @SerializedName("goods_id")
        public String goodsId;

        // 站点code
        @SerializedName("station_code")
        public String stationCode;
    }

}
