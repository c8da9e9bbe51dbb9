/*
 * Serializable Gson model for a list of sign records. The JSON result array maps to resultList,
 * which is read and replaced through its getter and setter. Each SignRecord mixes private fields
 * that have accessors with public fields that are read directly, and adds three fields whose JSON
 * keys are spelled in camelCase.
 */
package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.io.Serializable;
import java.util.List;

public class RecordListResponse extends StationBaseHttpEntity implements Serializable {

    /**
     * Gson binds by the annotation, so the field name can differ from the JSON key result.
     */
    @SerializedName("result")
    private List<SignRecord> resultList;

    public List<SignRecord> getResultList() {
        return resultList;
    }

    public void setResultList(List<SignRecord> resultList) {
        this.resultList = resultList;
    }

    /**
     * Every field of a record is a String, long or boolean, so records can go through Java
     * serialization together with the response.
     */
    public static class SignRecord implements Serializable {
        @SerializedName("customer_name")
        private String customerName;
        @SerializedName("signer")
        public String signer;

        /**
         * time, in_time and out_time are longs that read as 0 when absent. This class does not fix
         * their unit.
         */
        @SerializedName("time")
        private long time;

        @SerializedName("in_time")
        private long inTime;

        @SerializedName("out_time")
        public long outTime;

        @SerializedName("wp_name")
        private String wpName;
        @SerializedName("station_name")
        private String stationName;
        @SerializedName("serial_number")
        private String serialNumber;
        @SerializedName("waybill_code")
        private String waybillCode;
        @SerializedName("image_url")
        private String imageUrl;
        @SerializedName("title")
        private String title;
        @SerializedName("image_id")
        public String imageId;
        @SerializedName("status_desc")
        private String statusDesc;
        /**
         * Reads false when allow_remedy is absent.
         */
        @SerializedName("allow_remedy")
        public boolean allowRemedy;
        @SerializedName("tips")
        public String tips;


        public String pickupAddress;
        public String receiverName;
        public String receiverPhone;

        /** The parcel's size, shown in the batch picture review's info row. */
        @SerializedName("size")
        public String size;

        /**
         * Accessors return the raw values with no null handling; a record without a title gives
         * null.
         */
        public String getTitle() {
            return title;
        }

        public String getWpName() {
            return wpName;
        }

        public void setWpName(String wpName) {
            this.wpName = wpName;
        }

        public String getStationName() {
            return stationName;
        }

        public String getWaybillCode() {
            return waybillCode;
        }

        public void setWaybillCode(String waybillCode) {
            this.waybillCode = waybillCode;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getCustomerName() {
            return customerName;
        }

        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }

        public String getStatusDesc() {
            return statusDesc;
        }
    }

}
