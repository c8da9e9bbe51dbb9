/*
 * Gson model for the filter-options response: the server's result object is mapped onto Result by
 * the SerializedName keys. Result holds the option lists for each filter, the default in-cabinet
 * dates and the time types. Most list getters replace a missing list with an empty one and keep it
 * in the field. Callers can then iterate without null checks, and later calls return that same
 * list.
 */
package com.valdanor.station.station_packet.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.ArrayList;
import java.util.List;

public class FilterEntity extends StationBaseHttpEntity {
    public Result getResult() {
        return result;
    }

    /**
     * Stays null when the JSON has no "result" object.
     */
    @SerializedName("result")
    private Result result;

    /**
     * value is compared as an int with the selectedValue given to FilterTimePopup. It is 0 when
     * the JSON omits it.
     */
    public static class TimeTypeItem {
        @SerializedName("desc")
        public String description;
        @SerializedName("value")
        public int value;
    }

    public static class Result {
        @SerializedName("fulfillment_status")
        private List<FilterStringEntity> fulfillmentStatus;

        @SerializedName("notify_status")
        private List<FilterStringEntity> notifyStatus;

        /**
         * The JSON key is package_type, which differs from the "type" key used in FilterConditions
         * and FilterModel2.
         */
        @SerializedName("package_type")
        private List<FilterStringEntity> packageType;

        @SerializedName("stay_days")
        private List<FilterStringEntity> stayDays;

        @SerializedName("wp")
        private List<FilterStringEntity> wp;

        @SerializedName("waybill_status")
        private List<FilterStringEntity> waybillStatus;

        /**
         * Both default dates are raw strings with no fallback, so they are null when absent.
         */
        @SerializedName("default_in_cabinet_start_date")
        private String defaultInCabinetStartDate;

        @SerializedName("default_in_cabinet_end_date")
        private String defaultInCabinetEndDate;

        @SerializedName("in_cabinet_time")
        private List<FilterStringEntity> inCabinetTime;

        @SerializedName("settlement_type")
        private List<FilterStringEntity> settlementType;

        @SerializedName("sort_field")
        private List<FilterStringEntity> sortField;

        @SerializedName("temporary_mobile_status")
        private List<FilterStringEntity> temporaryMobileStatus;

        @SerializedName("image_status")
        private List<FilterStringEntity> imageStatus;

        /**
         * These public lists have no getters and stay null when the JSON omits them.
         */
        @SerializedName("time_type")
        public List<TimeTypeItem> timeTypeList;

        @SerializedName("mobile_type")
        public List<FilterStringEntity> mobileType;

        @SerializedName("sms_transfer_type")
        public List<FilterStringEntity> smsTransferType;

        @SerializedName("chaos")
        public List<FilterStringEntity> chaos;

        public String getDefaultInCabinetEndDate() {
            return defaultInCabinetEndDate;
        }

        public String getDefaultInCabinetStartDate() {
            return defaultInCabinetStartDate;
        }

        public List<FilterStringEntity> getFulfillmentStatus() {
            // The empty list is stored, so items a caller adds persist across later calls.
            if (fulfillmentStatus == null) {
                fulfillmentStatus = new ArrayList<>();
            }
            return fulfillmentStatus;
        }

        /**
         * Unlike the other list getters, this returns the field as is and can return null.
         */
        public List<FilterStringEntity> getImageStatus() {
            return imageStatus;
        }

        public List<FilterStringEntity> getInCabinetTime() {
            if (inCabinetTime == null) {
                inCabinetTime = new ArrayList<>();
            }
            return inCabinetTime;
        }

        public List<FilterStringEntity> getNotifyStatus() {
            if (notifyStatus == null) {
                notifyStatus = new ArrayList<>();
            }
            return notifyStatus;
        }

        public List<FilterStringEntity> getPackageType() {
            if (packageType == null) {
                packageType = new ArrayList<>();
            }
            return packageType;
        }

        public List<FilterStringEntity> getSettlementType() {
            if (settlementType == null) {
                settlementType = new ArrayList<>();
            }
            return settlementType;
        }

        public List<FilterStringEntity> getSortField() {
            if (sortField == null) {
                sortField = new ArrayList<>();
            }
            return sortField;
        }

        public List<FilterStringEntity> getStayDays() {
            if (stayDays == null) {
                stayDays = new ArrayList<>();
            }
            return stayDays;
        }

        public List<FilterStringEntity> getTemporaryMobileStatus() {
            if (temporaryMobileStatus == null) {
                temporaryMobileStatus = new ArrayList<>();
            }
            return temporaryMobileStatus;
        }

        public List<FilterStringEntity> getWaybillStatus() {
            if (waybillStatus == null) {
                waybillStatus = new ArrayList<>();
            }
            return waybillStatus;
        }

        public List<FilterStringEntity> getWp() {
            if (wp == null) {
                wp = new ArrayList<>();
            }
            return wp;
        }
    }
}
