/*
 * Models the server reply to a pre-push check, with a nested Result that Gson fills from
 * snake_case keys. Result holds customer, waybill and pickup details, plus flags that callers
 * query through its helper methods. getResult returns null when the reply carries no result, so
 * callers must check it before using the helpers.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BaseEntity;
import com.valdanor.station.entity.BaseGradientTagEntity;

public class PrePushEntity extends BaseEntity {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        /**
         * Private, so it is read only through needCommunicate and isSpecialCustomer, although Gson
         * still fills it by reflection.
         */
        @SerializedName("customer_type")
        private int customerType;

        @SerializedName("new_customer")
        public boolean newCustomer;

        @SerializedName("new_customer_tag")
        public BaseGradientTagEntity newCustomerTag;

        @SerializedName("type_tag")
        public BaseGradientTagEntity typeTag;

        @SerializedName("waybill_code")
        public String waybillCode;

        @SerializedName("customer_name")
        public String customerName;

        @SerializedName("wp_name")
        public String wpName;

        @SerializedName("wp_code")
        private String wpCode;

        @SerializedName("pickup_code")
        public String pickupCode;

        @SerializedName("mobile")
        public String mobile;

        @SerializedName("type")
        // 2生鲜
        private int type;

        /**
         * True when either flag holds. For example, newCustomer false with customerType 1 gives
         * true, and newCustomer false with customerType 0 gives false.
         */
        public boolean needCommunicate() {
            return newCustomer || customerType == 1;
        }

        public boolean isSpecialCustomer() {
            return customerType == 1;
        }

        public boolean isNewCustomer() {
            return newCustomer;
        }

        public String getWpName() {
            return wpName;
        }

        public String getPickupCode() {
            return pickupCode;
        }

        public String getMobile() {
            return mobile;
        }

        public String getWpCode() {
            return wpCode;
        }

        /**
         * Compares the private type field with 2. A missing key leaves the field at its default of
         * 0, so the result is false.
         */
        public boolean isFresh() {
            return type == 2;
        }

        /**
         * The output includes the mobile number and the customer name, so it carries customer
         * contact details.
         */
        @Override
        public String toString() {
            return "Result{" +
                    "customerType=" + customerType +
                    ", newCustomer=" + newCustomer +
                    ", newCustomerTag=" + newCustomerTag +
                    ", typeTag=" + typeTag +
                    ", waybillCode='" + waybillCode + '\'' +
                    ", customerName='" + customerName + '\'' +
                    ", wpName='" + wpName + '\'' +
                    ", wpCode='" + wpCode + '\'' +
                    ", pickupCode='" + pickupCode + '\'' +
                    ", mobile='" + mobile + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
}
