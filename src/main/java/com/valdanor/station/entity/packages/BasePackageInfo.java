/*
 * Gson model of one package, holding its id, customer contact, carrier, shelf number and pickup
 * code, integer status codes, styled tags and an operation history. The fields with
 * @SerializedName come from the response JSON. The trailing showSensitiveData group has no
 * annotation and holds display flags and the unSensitive* strings, which other code sets.
 */
package com.valdanor.station.entity.packages;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BannerStyleEntity;

import java.util.List;

public class BasePackageInfo {

    @SerializedName("package_id")
    public String id;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("customer_name")
    public String customerName;

    @SerializedName("notify_status_tag")
    public BannerStyleEntity notifyStatusTag;

    @SerializedName("sms_notify_status")
    public int smsNotifyStatus;

    @SerializedName("package_type")
    public int packageType;

    @SerializedName("type_tag")
    public BannerStyleEntity typeTag;

    @SerializedName("customer_type")
    public int customerType;

    @SerializedName("new_customer_tag")
    public BannerStyleEntity newCustomerTag;

    @SerializedName("is_new_customer")
    public boolean isNewCustomer;

    @SerializedName("multi")
    public boolean multi;

    @SerializedName("multi_count")
    public int multiCount;

    @SerializedName("waybill_code")
    public String waybillCode;

    @SerializedName("is_stay")
    public boolean isStay;

    @SerializedName("stay_days")
    public int stayDays;

    @SerializedName("stay_tag")
    public BannerStyleEntity stayTag;

    @SerializedName("shelf_number")
    public String shelfNumber;

    @SerializedName("pickup_code")
    public String pickupCode;

    @SerializedName("wp_name")
    public String wpName;

    @SerializedName("wp_code")
    public String wpCode;

    @SerializedName("waybill_status")
    public int waybillStatus;

    @SerializedName("fulfilment_status")
    public int fulfilmentStatus;

    @SerializedName("time")
    public String time;

    /**
     * Private with only a getter, so callers can read the list but not replace it; Gson fills it
     * by reflection.
     */
    @SerializedName("tag_list")
    private List<BannerStyleEntity> tagList;

    @SerializedName("records")
    public List<OperateRecord> records;

    /**
     * These fields have no annotation but are not transient either, so Gson treats them like the
     * other fields. Both flags start false and the strings start null.
     */
    public boolean showSensitiveData = false;
    public boolean haveGotUnSensitiveData = false;
    public String unSensitiveMobile;
    public String unSensitiveName;
    public String unSensitiveWaybillCode;

    /**
     * One entry of records: a time string, an integer type code, a description and an operator.
     */
    public static class OperateRecord {

        @SerializedName("time")
        public String time;

        @SerializedName("type")
        public int type;

        @SerializedName("desc")
        public String desc;

        @SerializedName("operator")
        public String operator;

    }

    public List<BannerStyleEntity> getTagList() {
        return tagList;
    }

    /**
     * Leaves out tagList, waybillStatus and fulfilmentStatus. Nested tags and records print
     * through their own toString, and null strings appear as 'null'.
     */
    @Override
    public String toString() {
        return "BasePackageInfo{" +
                "id='" + id + '\'' +
                ", mobile='" + mobile + '\'' +
                ", customerName='" + customerName + '\'' +
                ", notifyStatusTag=" + notifyStatusTag +
                ", smsNotifyStatus=" + smsNotifyStatus +
                ", packageType=" + packageType +
                ", typeTag=" + typeTag +
                ", customerType=" + customerType +
                ", newCustomerTag=" + newCustomerTag +
                ", isNewCustomer=" + isNewCustomer +
                ", multi=" + multi +
                ", multiCount=" + multiCount +
                ", waybillCode='" + waybillCode + '\'' +
                ", isStay=" + isStay +
                ", stayDays=" + stayDays +
                ", stayTag=" + stayTag +
                ", shelfNumber='" + shelfNumber + '\'' +
                ", pickupCode='" + pickupCode + '\'' +
                ", wpName='" + wpName + '\'' +
                ", wpCode='" + wpCode + '\'' +
                ", time='" + time + '\'' +
                ", records=" + records +
                ", showSensitiveData=" + showSensitiveData +
                ", haveGotUnSensitiveData=" + haveGotUnSensitiveData +
                ", unSensitiveMobile='" + unSensitiveMobile + '\'' +
                ", unSensitiveName='" + unSensitiveName + '\'' +
                ", unSensitiveWaybillCode='" + unSensitiveWaybillCode + '\'' +
                '}';
    }
}
