/*
 * Holds one customer's name, mobile, address, labels and flags mapped from JSON, plus local
 * editing state. It is Serializable so it can be passed whole. The transient fields isEditing,
 * isSelected and curText are left out of serialization and start as false or null.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;

import java.io.Serializable;
import java.util.List;

public class RuralCustomerInfo implements Serializable {

    @SerializedName("customer_name")
    public String customerName;

    @SerializedName("customer_mobile")
    public String customerMobile;

    @SerializedName("customer_address")
    public String customerAddress;

    @SerializedName("customer_site_code")
    public String customerSiteCode;

    @SerializedName("customer_extend_info")
    public String customerExtendInfo;

    @SerializedName("mark_positions")
    public List<Integer> markPositions;

    @SerializedName("new_customer")
    public boolean newCustomer;

    @SerializedName("allow_del")
    public boolean allowDel;

    /**
     * Plain int that stays 0 when the field is absent from the JSON.
     */
    @SerializedName("confidence_type")
    public int confidenceType;

    /**
     * 乡镇当前识别结果的电话是否有脱敏
     */
    @SerializedName("desensitization")
    public boolean desensitization;

    @SerializedName("label_list")
    public List<RuralLabelDtoEntity> labelList;

    @SerializedName("mobile_last_four")
    public String mobileLastFour;

    /**
     * 电话类型
     */
    @SerializedName("mobile_type")
    public int mobileType;

    /**
     * 浮层说明
     */
    @SerializedName("floating_layer_tip")
    public String floatingLayerTip;

    @SerializedName("mobile_desc")
    public String mobileDesc;

    /**
     * These transient flags are local UI state, so a serialized and restored copy comes back with
     * defaults.
     */
    public transient boolean isEditing;
    public transient boolean isSelected;
    public transient String curText;
    /**
     * 置信度，有不确定的手机号
     */
    public static final int DIGIT_NOT_CONFIDENCE = 2;

}
