/*
 * Package detail model filled by Gson, adding flags, counts, a remark, light fields and bottom
 * buttons to the fields of BasePackageEntity. Some fields are private with accessors, and outType
 * and imageCount are read-only. Others are public and accessed directly. Two helpers build masked
 * display forms of the mobile number and the customer name, which come from the base class
 * getters.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.entity.BasePackageEntity;

import java.util.List;

public class PacketDetailEntity extends BasePackageEntity {

    @SerializedName("package_type")
    private int packageType;

    @SerializedName("out_type")
    private int outType;

    @SerializedName("operate_mode")
    private int operateMode;

    @SerializedName("only_modify_remark")
    private boolean onlyModifyRemark;

    @SerializedName("remark")
    private String remark;

    @SerializedName("is_stay")
    private boolean isStay;

    @SerializedName("stay_days")
    private int stayDays;

    @SerializedName("gray_return_button")
    private boolean grayReturnButton;

    @SerializedName("sms_notify_status")
    private int smsNotifyStatus;

    /**
     * This public field is separate from the private packageType, and each holds its own JSON key.
     */
    @SerializedName("new_package_type")
    public int newPackageType;

    @SerializedName("replay_url")
    public String replayUrl;

    @SerializedName("image_count")
    private int imageCount;


    @SerializedName("fulfillment_village")
    public String fulfillmentVillage;

    @SerializedName("can_mark_problem")
    public boolean canMarkProblem;

    @SerializedName("can_return")
    public boolean canReturn;

    @SerializedName("light_sn")
    public String lightSn;

    @SerializedName("light_mac")
    public String lightMac;

    @SerializedName("light_content")
    public String lightContent;

    @SerializedName("notify_record_detail_url")
    public String notifyRecordDetailUrl;

    /**
     * Button entries for the bottom of the detail view. The value is null when the JSON has no
     * such list.
     */
    @SerializedName("bottom_btn_list")
    public List<BasePackageEntity.BtnEntity> bottomBtnList;

    public int getPackageType() {
        return packageType;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public int getOutType() {
        return outType;
    }

    public int getOperateMode() {
        return operateMode;
    }

    public void setOperateMode(int operateMode) {
        this.operateMode = operateMode;
    }

    public boolean getOnlyModifyRemark() {
        return onlyModifyRemark;
    }

    public void setOnlyModifyRemark(boolean onlyModifyRemark) {
        this.onlyModifyRemark = onlyModifyRemark;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTinyPhoneNum() {
        // Keeps the first three characters and everything from index 7 onwards, so "12345678901"
        // becomes "123****8901". A value longer than 11 characters keeps its longer tail, and
        // anything shorter than 11 gives "****" alone.
        if (NullSafeOps.safeStringLength(getMobile()) >= 11) {
            return SafeOperations.safeSubstring(getMobile(), 0, 3) + "****" + SafeOperations.safeSubstring(getMobile(), 7);
        }

        return "****";
    }

    public String getTinyUserName() {
        // An empty name gives "****". Otherwise only the first character is kept, so "abc" becomes
        // "a**".
        if (NullSafeOps.safeStringLength(getCustomerName()) < 1) {
            return "****";
        }

        return SafeOperations.safeSubstring(getCustomerName(), 0, 1) + "**";
    }

    public boolean isStay() {
        return isStay;
    }

    public void setStay(boolean stay) {
        isStay = stay;
    }

    public int getStayDays() {
        return stayDays;
    }

    public void setStayDays(int stayDays) {
        this.stayDays = stayDays;
    }

    public boolean isGrayReturnButton() {
        return grayReturnButton;
    }

    public void setGrayReturnButton(boolean grayReturnButton) {
        this.grayReturnButton = grayReturnButton;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getSmsNotifyStatus() {
        return smsNotifyStatus;
    }

    public void setSmsNotifyStatus(int smsNotifyStatus) {
        this.smsNotifyStatus = smsNotifyStatus;
    }
}
