/*
 * Holds one package record of a batch sign, read from and written to JSON by Gson through the
 * SerializedName keys, with customer, waybill, notification, stay and shelf details plus tag and
 * button lists.
 */
package com.valdanor.station.send_home.batch_sign.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.BasePackageEntity;

import java.util.List;

/**
 * 批量签收的包裹记录
 */

public class BatchSignItemRecord{

    /**
     * The three identifiers use full JSON names and stay null when absent, unlike the one-letter
     * string fields below that start as "".
     */
    @SerializedName("station_code")
    public String stationCode;
    @SerializedName("package_id")
    public String packageId;
    @SerializedName("waybill_code")
    public String waybillCode;
    /**
     * Transient fields are skipped by Gson in both directions, so they hold only in-memory state;
     * each starts at its initializer, with checked starting true.
     */
    public transient String packageDate = "";
    public transient String packageTime = "";
    public transient String packageNote = "";
    public transient boolean checked = true;


    /**
     * The fields from here to offline use one-letter JSON keys. Because the class has a
     * no-argument constructor, Gson keeps the initial "" or false when a key is absent.
     */
    @SerializedName("B")
    public String homeTime = "";

    @SerializedName("C")
    public String signFailReason = "";
    @SerializedName("D")
    public boolean signFailed;

    @SerializedName("E")
    public boolean intercepted;
    @SerializedName("F")
    public String signer = "";
    @SerializedName("G")
    public boolean signed = false;

    @SerializedName("H")
    public String uploadUrl = "";

    @SerializedName("I")
    public String savePath = "";

    @SerializedName("J")
    public boolean offline = false;

    /**
     * 客户手机号
     */
    @SerializedName("mobile")
    public String mobile;
    @SerializedName("mobile_id")
    public String mobileId;
    /**
     * 客户名称
     */
    @SerializedName("customer_name")
    public String customerName;
    /**
     * 是否新客户
     */
    @SerializedName("is_new_customer")
    public boolean newCustomer;
    /**
     * 客户类型标识
     */
    @SerializedName("customer_type")
    public String customerType;
    /**
     * 包裹类型
     */
    @SerializedName("package_type")
    public String packageType;
    /**
     * 运单状态
     */
    @SerializedName("waybill_status")
    public int waybillStatus;
    /**
     * 运单状态描述
     */
    @SerializedName("waybill_status_desc")
    public String waybillStatusDesc;
    /**
     * 短信状态描述
     */
    @SerializedName("sms_notify_status")
    public String smsNotifyStatus;
    /**
     * 平台通知状态描述
     */
    @SerializedName("platform_notify_status")
    public String platformNotifyStatus;
    /**
     * 是否滞留
     */
    @SerializedName("is_stay")
    public boolean stay;
    /**
     * 滞留天数描述
     */
    @SerializedName("stay_days")
    public String stayDays;
    /**
     * A primitive boolean, so a missing can_out reads as false.
     */
    @SerializedName("can_out")
    public boolean canOut;
    /**
     * 地址
     */
    @SerializedName("address")
    public String address;
    @SerializedName("pickup_code")
    public String pickupCode;
    @SerializedName("wp_code")
    public String wpCode;
    @SerializedName("wp_name")
    public String wpName;
    /**
     * 货架
     */
    @SerializedName("shelf_number")
    public String shelfNumber;
    /**
     * A long with no unit stated here; a missing key leaves 0.
     */
    @SerializedName("time")
    public long time;

    /**
     * 标签列表
     */
    @SerializedName("tag_list")
    public List<BannerStyleEntity> tagList;

    /**
     * 按钮列表
     */
    @SerializedName("btn_list")
    public List<BasePackageEntity.BtnEntity> btnList;
}
