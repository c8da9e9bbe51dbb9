/*
 * Response for a prepare step whose result groups waybill, pickup-code and receiver data with
 * candidate customers and display hints. The hints include tag colors, temporary-mobile window
 * texts and mobile position lists. Gson maps annotated fields by their serialized keys and the
 * rest by their field names. The two receiver fields stay private behind getters, and isFresh
 * derives a flag from type.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class PrepareResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public PrepareResult result;


    /**
     * Colors and text for one waybill tag; entries arrive through waybill_type_tag_list.
     */
    public static class WaybillTypeTag {
        public String start_color;
        public String text;
        public String text_color;
        public String end_color;
        public String border_color;
    }

    /**
     * Colored tag for the result, carrying an integer value; its toString lists every field.
     */
    public static class TypeTag {
        public String start_color;
        public String text;
        public String end_color;
        public int value;

        @Override
        public String toString() {
            return "TypeTag{" +
                    "start_color='" + start_color + '\'' +
                    ", text='" + text + '\'' +
                    ", end_color='" + end_color + '\'' +
                    ", value=" + value +
                    '}';
        }
    }

    /**
     * Result body: plain snake_case fields bind by their own names, and annotated ones bind by the
     * serialized key.
     */
    public static class PrepareResult {

        /**
         * Receiver type and description are private and can be read only through their getters.
         */
        @SerializedName("receiver_type")
        private int receiverType;

        @SerializedName("receiver_desc")
        private String receiverDesc;
        @SerializedName("type_tag")
        public TypeTag typeTag;
        public String waybill_code;
        public String pickup_code;
        public int fixed_length;
        public String wp_name;
        public int type;
        @SerializedName("platform_delivery")
        public int platformDelivery;
        @SerializedName("is_virtual")
        public boolean isVirtual;

        public String getReceiverDesc() {
            return receiverDesc;
        }

        public int getReceiverType() {
            return receiverType;
        }

        /**
         * Boxed Boolean, so a missing key leaves it null, which is distinct from false.
         */
        @SerializedName("allow_pre_query")
        public Boolean allowPreQuery;

        @SerializedName("advice_temp_mobile")
        public String adviceTempMobile;

        @SerializedName("play_customer_none")
        public boolean playCustomerNone;

        public String wp_code;

        @SerializedName("customer_list")
        public List<OcrParseEntity> customerList;
        //临时签收字段
        @SerializedName("temp_mobile_last_four")
        public String tempMobileLastFour;

        @SerializedName("temp_mobile_window_title")
        public String tempMobileWindowTitle;

        @SerializedName("temp_mobile_cancel_toast_msg")
        public String tempMobileCancelToastMsg;

        public String ocr_mobile_sub_title;

        @SerializedName("waybill_type_tag_list")
        public List<WaybillTypeTag> waybillTypeTagList;

        @SerializedName("mobile_recognize")
        public int mobileRecognize;

        @SerializedName("additional_info")
        public String additionalInfo;

        //是否展示浮层
        @SerializedName("show_floating_layer")
        public boolean showFloatingLayer;

        //是否展示临时号码输入弹窗
        @SerializedName("show_temp_mobile_window")
        public boolean showTempMobileWindow;

        /**
         * Gson reads each nested JSON array into one int[], giving a list of raw integer arrays.
         */
        @SerializedName("mobile_position_list")
        public List<int[]> mobilePositionList;

        @SerializedName("position_degree_list")
        public List<Integer> positionDegreeList;

        /**
         * True only when type equals 2; any other type, including the default 0, gives false.
         */
        public boolean isFresh() {
            return type == 2;
        }

        /**
         * Logs only a subset of fields: the receiver, temporary-mobile, position and display-flag
         * fields are left out.
         */
        @Override
        public String toString() {
            return "PrepareResult{" +
                    "typeTag=" + typeTag +
                    ", waybill_code='" + waybill_code + '\'' +
                    ", pickup_code='" + pickup_code + '\'' +
                    ", wp_name='" + wp_name + '\'' +
                    ", type=" + type +
                    ", isVirtual=" + isVirtual +
                    ", wp_code='" + wp_code + '\'' +
                    ", customerList=" + customerList +
                    '}';
        }
    }
}
