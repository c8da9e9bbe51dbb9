/*
 * Gson models for a send-home list page: a total, a flat package list, and aggregation groups that
 * each carry their own packages. Transient fields are skipped by Gson and hold UI state such as
 * checked, expanded, selectable, local notes and sign upload state. Several PackageItem fields
 * also accept an alternate JSON name. groupTagsByType splits a parcel's tags into two display
 * lists.
 */
package com.valdanor.station.send_home;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.send_home.batch_sign.SignImageUploader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SendHomeData {

    @SerializedName("aggregation_package_list")
    public List<AggregationItem> aggregationPackageList;
    @SerializedName("package_list")
    public List<PackageItem> packageList;
    @SerializedName("total")
    public String total;

    /**
     * One parcel row. Since it has the implicit no-arg constructor, Gson runs the field
     * initializers, so keys missing from the JSON keep the defaults set here.
     */
    public static class PackageItem {

        @SerializedName("wp_code")
        public String wpCode;
        @SerializedName("wp_name")
        public String wpName;
        @SerializedName("package_id")
        public String packageId;
        @SerializedName("station_code")
        public String stationCode;
        /**
         * Gson reads either name when parsing but writes only the value name.
         */
        @SerializedName(alternate = {"E"},value = "isSignFail")
        public boolean signFailed;
        @SerializedName(alternate = {"F"},value = "interceptFlag")
        public boolean intercepted;
        /**
         * Not set by Gson, so it stays true after parsing until code changes it.
         */
        public transient boolean selectable = true;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("customer_name")
        public String customerName;
        @SerializedName("customer_type")
        public String customerType;
        @SerializedName("package_type")
        public String packageType;
        @SerializedName("shelf_number")
        public String shelfNumber;
        @SerializedName("is_new_customer")
        public boolean newCustomer;
        @SerializedName("pickup_code")
        public String pickupCode;
        @SerializedName("time")
        public long time;
        @SerializedName("mobile_id")
        public String mobileId;
        @SerializedName("intercept_type_desc")
        public String interceptTypeDesc;
        @SerializedName("waybill_status")
        public int waybillStatus;
        @SerializedName("waybill_status_desc")
        public String waybillStatusDesc;
        @SerializedName("sms_notify_status")
        public String smsNotifyStatus;
        @SerializedName("platform_notify_status")
        public String platformNotifyStatus;
        @SerializedName("is_stay")
        public boolean stay;
        @SerializedName("stay_days")
        public String stayDays;
        @SerializedName("btn_list")
        public List<BasePackageEntity.BtnEntity> btnList;
        @SerializedName("tag_list")
        private List<BannerStyleEntity> tagList;
        /**
         * These display strings start empty and are filled locally, never from JSON.
         */
        public transient String packageDate = "";
        public transient String packageTime = "";
        public transient String packageNote = "";
        @SerializedName("can_out")
        public boolean canOut;
        @SerializedName("address")
        public String address;
        @SerializedName("waybill_code")
        public String waybillCode;

        /**
         * The "" default stays only when the key is absent. An explicit JSON null still sets the
         * field to null.
         */
        @SerializedName(alternate = {"C"},value = "home_time")
        public String homeTime = "";

        @SerializedName(alternate = {"D"},value = "signFailReason")
        public String signFailReason = "";

        @SerializedName(alternate = {"G"},value = "signer")
        public String signer = "";

        @SerializedName(alternate = {"H"},value = "isEnv")
        public boolean env = false;

        @SerializedName(alternate = {"I"},value = "uploadUrl")
        public String uploadUrl = "";

        /** How the parcel was signed for, shown as a tag on its batch-sign picture; empty shows none. */
        @SerializedName("signChannel")
        public String signChannel = "";

        @SerializedName(alternate = {"J"},value = "savePath")
        public String savePath = "";

        @SerializedName(alternate = {"K"},value = "isOffline")
        public boolean offline = false;

        public transient SignImageUploader signState;

        /**
         * Private, unlike the other UI flags, and reached through isChecked and setChecked.
         */
        private transient boolean checked;

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        // Tags whose type is "2" go to the second list, all others to the first.
        public List<List<BannerStyleEntity>> groupTagsByType() {
            // The split reads the tag's endColor field. Tags with endColor "2" and "1" go to
            // second and first in that order, and null tags are dropped.
            List<List<BannerStyleEntity>> result = new ArrayList<>();
            List<BannerStyleEntity> first = new ArrayList<>();
            List<BannerStyleEntity> second = new ArrayList<>();
            result.add(first);
            result.add(second);
            // Both empty lists are still returned, so callers can always index 0 and 1.
            if (tagList == null || tagList.isEmpty()) return result;
            Iterator iterator = SafeCalls.safeListIterator(tagList);
            while (iterator.hasNext()) {
                BannerStyleEntity tag = (BannerStyleEntity) iterator.next();
                if (tag == null) continue;
                if (SafeCalls.safeStringEquals("2", tag.endColor)) {
                    second.add(tag);
                } else {
                    first.add(tag);
                }
            }
            return result;
        }
    }

    /**
     * One aggregated group with its count, key, display text and parcels. The transient flags
     * start false after parsing and are changed only by local code.
     */
    public static class AggregationItem {

        public transient boolean checked = false;
        public transient boolean loaded = false;
        public transient boolean selected;

        /**
         * The count comes as a string, like total.
         */
        @SerializedName("count")
        public String count;

        @SerializedName("key")
        public String key;

        @SerializedName("aggregation_type")
        public String aggregationType;

        @SerializedName("text")
        public String text;

        @SerializedName("latest_package_id")
        public String latestPackageId;

        public transient boolean expanded = false;

        /**
         * Null when the group arrives without "item_list".
         */
        @SerializedName("item_list")
        public List<PackageItem> itemList;

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

    }

}
