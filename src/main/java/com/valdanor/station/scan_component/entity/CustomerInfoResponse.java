/*
 * Gson model for a customer lookup response: result holds a list of customer details plus a total,
 * and each detail carries status, type codes, tags, contact data and a tip. Alternate JSON keys
 * let the same classes parse responses that name the list "customers" or the phone
 * "customer_mobile".
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class CustomerInfoResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public CustomerInfoResult result;

    public static class CustomerInfoResult {
        /**
         * Filled from either "detail" or "customers", so both response shapes give the same list;
         * it stays null when neither key is present.
         */
        @SerializedName(value = "detail", alternate = {"customers"})
        public List<CustomerDetail> detail;

        @SerializedName("total")
        public String total;

        /**
         * One customer record; primitive fields default to 0 or false when their key is missing,
         * except status, which starts at -1.
         */
        public static class CustomerDetail {

            /**
             * 用户状态
             */
            @SerializedName("status")
            public int status = -1;

            /**
             * 是否是临时用户
             */
            @Deprecated
            @SerializedName("temp_customer")
            public boolean tempCustomer;
            /**
             * 用户类别
             */
            @SerializedName("customer_type")
            public int customerType;

            /**
             * 用户身份标识
             */
            @SerializedName("receiver_type")
            public int receiverType;

            /**
             * 临时用户标识
             */
            @SerializedName("temp_customer_tag")
            public BannerStyleEntity tempCustomerTag;

            /**
             * 用户标签
             */
            @SerializedName("label_list")
            public List<BannerStyleEntity> labelList;

            /**
             * Gson fills this from "mobile" or "customer_mobile"; if both keys appear, the one
             * processed last wins.
             */
            @SerializedName(value = "mobile", alternate = {"customer_mobile"})
            public String mobile;

            /**
             * 用户名来源
             */
            @SerializedName("name_source")
            public int nameSource;

            /**
             * 是否新客
             */
            @SerializedName("new_customer")
            public boolean newCustomer;

            /**
             * 提示信息
             */
            @SerializedName("tip")
            public String tip;

            @SerializedName("customer_name")
            public String customerName;

            @SerializedName("mobile_type")
            public String mobileType;

            /**
             * True only when status is 0 and customerType is 5; because status defaults to -1, a
             * record parsed without a status key returns false even with type 5.
             */
            public boolean isNormalCustomer() {
                return status == 0 && customerType == 5;
            }
        }
    }
}
