/*
 * Gson model of a watermark image response: a list of watermarked images, each tied to a site
 * order and an image id with its watermark text lines, plus the action type.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;
import java.util.List;

public class WatermarkResponse extends StationBaseHttpEntity implements Serializable {

    @SerializedName("result")
    public WatermarkResult result;

    /**
     * Every nested class also implements Serializable, because Java serialization of the response
     * walks the whole object graph and fails on any member that does not.
     */
    public static class WatermarkResult implements Serializable{

        @SerializedName("image_info_list")
        public List<WatermarkImage> imageInfoList;
        @SerializedName("action_type")
        public String actionType;
    }

    public static class WatermarkImage implements Serializable {
        @SerializedName("watermark_url")
        public String watermarkUrl;
        @SerializedName("site_order_sn")
        public String siteOrderSn;
        @SerializedName("image_id")
        public String imageId;
        @SerializedName("water_mark_content_list")
        public List<String> waterMarkContentList;
    }



}
