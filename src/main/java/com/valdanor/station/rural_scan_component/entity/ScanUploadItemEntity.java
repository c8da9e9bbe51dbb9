/*
 * Holds one waybill row from a scan response, mapped from JSON: pick code, receiver, tracking
 * number, shipping company, failure reason and labels.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;

import java.io.Serializable;
import java.util.List;

public class ScanUploadItemEntity implements Serializable {

    @SerializedName("pick_code")
    public String pickCode;

    @SerializedName("site_order_sn")
    public String siteOrderSn;

    @SerializedName("receiver_mobile")
    public String receiverMobile;

    @SerializedName("receiver_name")
    public String receiverName;

    /**
     * Boxed Integer, so null means the field was absent, unlike the primitive mobileType, which
     * reads 0.
     */
    @SerializedName("track_order_type")
    public Integer trackOrderType;

    @SerializedName("mobile_last_four")
    public String mobileLastFour;

    /**
     * 电话类型
     */
    @SerializedName("mobile_type")
    public int mobileType;

    /**
     * Boxed Boolean with three states: true, false, or null when absent.
     */
    @SerializedName("new_customer")
    public Boolean newCustomer;

    @SerializedName("tracking_number")
    public String trackingNumber;

    @SerializedName("image_id")
    public String imageId;

    @SerializedName("fail_reason")
    public String failReason;

    @SerializedName("shipping_code")
    public String shippingCode;

    @SerializedName("shipping_name")
    public String shippingName;

    @SerializedName("label_list")
    public List<RuralLabelDtoEntity> labelList;

    @SerializedName("print_data")
    public String printData;
}
