/*
 * Holds the Gson-mapped reply to checking one package during an inventory. The JSON "result"
 * object becomes a CheckPackageResult, which carries a status flag plus the package's waybill,
 * phone, pickup code, stay days, shelf and wp fields.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class CheckPackageResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public CheckPackageResult result;

    public static class CheckPackageResult {
        public static final int PACKAGE_INVENTORY_CHECK_WRONG = 0;
        public static final int PACKAGE_INVENTORY_CHECK_OK = 1;

        /**
         * Compared against the two constants above, where 0 means the check was wrong and 1 means
         * it passed. Other values have no constant here.
         */
        @SerializedName("status")
        public int status;
        @SerializedName("waybill_code")
        public String waybillCode; // 运单号
        @SerializedName("mobile")
        public String mobile; // 电话
        @SerializedName("pickup_code")
        public String pickupCode; // 取件码
        @SerializedName("stay_days")
        public String stayDays; // 滞留天数
        @SerializedName("wp_code")
        public String wpCode;
        @SerializedName("shelf_number")
        public String shelfNumber; //货架码

        @SerializedName("wp_name")
        public String wpName;

    }
}
