/*
 * Package record used by the list, query, modify and upload responses. Gson fills each annotated
 * field from the snake_case JSON key named in its @SerializedName. Implementing Serializable lets
 * instances go through Java serialization.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;

import java.io.Serializable;
import java.util.List;

public class ScanInPackageEntity implements Serializable {

    /**
     * Has no annotation, so Gson reads and writes it under the key isLast.
     */
    public boolean isLast;

    @SerializedName("package_id")
    public long packageId;

    @SerializedName("shipping_code")
    public String shippingCode;

    @SerializedName("shipping_name")
    public String shippingName;

    @SerializedName("shipping_icon")
    public String shippingIcon;

    @SerializedName("tracking_number")
    public String trackingNumber;

    @SerializedName("mobile_type")
    public int mobileType;

    @SerializedName("mobile_last_four")
    public String mobileLastFour;

    @SerializedName("receiver_mobile")
    public String receiverMobile;

    @SerializedName("receiver_name")
    public String receiverName;

    @SerializedName("pick_code")
    public String pickCode;

    @SerializedName("image_id")
    public String imageId;

    /**
     * Uses the same "sequence_rule" key that fetchStartValue sends, here holding only the integer
     * rule code.
     */
    @SerializedName("sequence_rule")
    public int sequenceRule;

    @SerializedName("label_list")
    public List<RuralLabelDtoEntity> labelList;

    @SerializedName("customer_label_list")
    public List<RuralLabelDtoEntity> customerLabelList;

    @SerializedName("light_content")
    public String lightContent;

    @SerializedName("light_sn")
    public String lightSn;
    @SerializedName("new_package_type")
    public int newPackageType;
}
