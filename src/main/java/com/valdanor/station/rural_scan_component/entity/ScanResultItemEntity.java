/*
 * Holds one scan result mapped from JSON: package identity and shipping company, customer
 * candidates, waybill rows, temporary-mobile prompt texts, labels and paging data. It is
 * Serializable. Its transient fields select, showMobileInput and newPackageType carry local UI
 * state that serialization drops. Boolean and int fields stay false or 0 when absent from the
 * JSON.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInPackageEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 乡镇扫描结果实体
 */
public class ScanResultItemEntity implements Serializable {

    /**
     * 检查是否查询包裹信息超时
     **/
    @SerializedName("inter_qry_time_out")
    public boolean interQryTimeOut;

    @SerializedName("advice_temp_mobile")
    public String adviceTempMobile;

    @SerializedName("allow_pre_query")
    public boolean allowPreQuery;

    /**
     * Each element is a raw int array, and the list itself may be null.
     */
    @SerializedName("mobile_position_list")
    public List<int[]> mobilePositionList;

    @SerializedName("extra_info")
    public Map<String, Long> extraInfo;

    @SerializedName("position_degree_list")
    public List<Integer> positionDegreeList;

    @SerializedName("add_list_time")
    public String addListTime;

    @SerializedName("desc")
    public String desc;

    @SerializedName("image_id")
    public String imageId;

    @SerializedName("additional_info")
    public String additionalInfo;

    @SerializedName("candidate_package")
    public boolean candidatePackage;

    @SerializedName("candidate_package_list")
    public List<ScanInPackageEntity> candidatePackageList;

    @SerializedName("customer_info_list")
    public List<RuralCustomerInfo> customerInfoList;

    /**
     * Bound to has_next although the Java name is hasMore.
     */
    @SerializedName("has_next")
    public boolean hasMore;

    /**
     * Primitive long, so a missing package_id reads as 0.
     */
    @SerializedName("package_id")
    public long packageId;

    public String shelfCodeStr;

    @SerializedName("shipping_name")
    public String shippingName;

    @SerializedName("shipping_icon")
    public String shippingIcon;

    @SerializedName("shipping_code")
    public String shippingCode;

    @SerializedName("site_order_sn")
    public String siteOrderSn;

    @SerializedName("show_floating_layer")
    public boolean showFloatingLayer;

    /**
     * 是否展示可编辑的浮层
     */
    @SerializedName("show_edit_floating_layer")
    public boolean showEditFloatingLayer;

    @SerializedName("play_customer_none")
    public boolean playCustomerNone;

    @SerializedName("total")
    public int total;

    @SerializedName("upload_success")
    public boolean uploadSuccess;

    @SerializedName("wait_pick_count")
    public int waitPickCount;

    @SerializedName("tracking_number")
    public String trackingNumber;

    @SerializedName("pick_code")
    public String pickCode;

    @SerializedName("print_data")
    public String printData;

    /**
     * Rows of ScanUploadItemEntity, each with its own pick code and tracking number.
     */
    @SerializedName("waybill_list")
    public List<ScanUploadItemEntity> waybillList;

    @SerializedName("show_temp_mobile_window")
    public boolean showTempMobileWindow;

    /**
     * 选择时是否选中
     */
    public transient boolean select;
    /**
     * 显示手机号输入框
     */
    public transient boolean showMobileInput = false;

    /**
     * Transient int, 0 on any deserialized instance.
     */
    public transient int newPackageType;

    /**
     * 暂存号
     */
    @SerializedName("temp_mobile_last_four")
    public String tempMobileLastFour;

    @SerializedName("temp_mobile_window_title")
    public String tempMobileWindowTitle;

    @SerializedName("label_list")
    public List<RuralLabelDtoEntity> labelList;

    @SerializedName("ocr_mobile_sub_title")
    public String ocrMobileSubTitle;

    @SerializedName("temp_mobile_cancel_toast_msg")
    public String tempMobileCancelToastMsg;


}
