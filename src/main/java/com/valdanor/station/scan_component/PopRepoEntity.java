/*
 * Gson model of a scan lookup response. Its result object carries display text, package counts, an
 * outbound result type, an optional multi-package list and an optional record for editing a
 * package. Every mapped field is bound by its SerializedName value, so renaming a Java field keeps
 * the mapping, but changing an annotation value breaks it.
 */
package com.valdanor.station.scan_component;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class PopRepoEntity extends StationBaseHttpEntity {

    /**
     * When the key is absent from the JSON, result stays null, so callers check it before reading
     * its fields.
     */
    @SerializedName(value = "result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * One package in DisplayInfo's waybill_multi_pkg_list; for example, the JSON key customer_name
     * fills the field called name.
     */
    public static class PopItemInfo {
        @SerializedName("wp_name")
        public String wpName;
        @SerializedName("customer_name")
        public String name;
        @SerializedName("waybill_code")
        public String waybillCode;
        @SerializedName("package_id")
        public String packageId;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("marked_words")
        public String markedWords;
        /**
         * Primitive fields default to 0 or false when their key is missing, which cannot be told
         * apart from a real 0 or false.
         */
        @SerializedName("waybill_status")
        public int waybillStatus;
        @SerializedName("can_out")
        public boolean canOut;
        @SerializedName("pickup_code")
        public String pickupCode;

        /**
         * Has no SerializedName, so Gson fills it only from a JSON key literally named isSelect;
         * otherwise it starts as false on every deserialized item.
         */
        public boolean isSelect = false;

    }

    public static class DisplayInfo {
        @SerializedName("pkg_count_display")
        public String pkgCountDisplay;
        @SerializedName("pkg_count")
        public int pkgCount;
        @SerializedName("query_content")
        public String queryContent;
        @SerializedName("waybill_multi_pkg_list")
        public List<PopItemInfo> waybillMultiPkgList;
        @SerializedName("pickup_code_list")
        public List<String> pickupCodeList;
    }

    /**
     * imageName and packageCount are private behind accessors, while packageId is public and also
     * has a getter and setter, so both access paths read and write the same value.
     */
    public static class Result {
        @SerializedName("content")
        public String content;
        @SerializedName("display")
        public String display;
        @SerializedName("display_info")
        public DisplayInfo displayInfo;
        @SerializedName("image_name")
        private String imageName;
        @SerializedName("package_count")
        private int packageCount;
        @SerializedName("out_bound_result_type")
        public int outBoundResultType;
        @SerializedName("package_id")
        public String packageId;
        @SerializedName("multi_user")
        public boolean multiUser;
        @SerializedName("scan_out_success")
        public boolean scanOutSuccess;
        @SerializedName("package_info_for_edit")
        public PackageInfoForEdit packageInfoForEdit;

        public String getImageName() {
            return imageName;
        }

        public int getPackageCount() {
            return packageCount;
        }

        public String getPackageId() {
            return packageId;
        }

        public void setPackageCount(int packageCount) {
            this.packageCount = packageCount;
        }

        public void setPackageId(String packageId) {
            this.packageId = packageId;
        }
    }


    /**
     * Fields for editing one package, bound to the JSON keys shown; operateMode is a plain int
     * whose values this class does not interpret.
     */
    public static class PackageInfoForEdit {

        /** 客户电话 */
        @SerializedName("mobile")
        public String mobile;

        @SerializedName("wp_name")
        public String wpName;

        @SerializedName("wp_code")
        public String wpCode;

        /** 运单号 */
        @SerializedName("waybill_code")
        public String waybillCode;

        /** 包裹id */
        @SerializedName("package_id")
        public String packageId;

        /**
         * 备注
         */
        @SerializedName("remark")
        public String remark;

        /**
         * 用户名
         */
        @SerializedName("customer_name")
        public String customerName;

        /**
         * 操作类型
         */
        @SerializedName("operate_mode")
        public int operateMode;

    }
}
