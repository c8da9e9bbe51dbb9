/*
 * Response whose result maps, through Gson serialized names, onto one customer record with
 * receiver, type, mobile, tag and pickup-code fields. Besides the raw fields, the record offers
 * small derived checks. They are built from the private customer type, the receiver type, the
 * status and the new-customer flag.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class CustomerResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public CustomerEntity result;

    public static class CustomerEntity {

        @SerializedName("receiver_type")
        public int receiverType;

        @SerializedName("receiver_desc")
        public String receiverDesc;

        @SerializedName("customer_type")
        private int customerType;

        /**
         * Starts at -1, so isRecommend stays false when nothing sets status; it has no serialized
         * name, so Gson maps it by its own field name.
         */
        public int status = -1;

        public int getCustomerType() {
            return customerType;
        }

        /**
         * True only when status is 0 and customer type is 5; for example, the default status -1
         * with type 5 gives false.
         */
        public boolean isRecommend() {
            return status == 0 && customerType == 5;
        }

        /**
         * Only customer type 1 counts as special; every other type value gives false.
         */
        public boolean isSpecialCustomer() {
            return customerType == 1;
        }

        /**
         * True for any new customer, or for type 1 with receiver type 0; a customer who is not
         * new, has type 1 and has receiver type 2 gives false.
         */
        public boolean needCommunicate() {
            return newCustomer
                    || (customerType == 1 && receiverType == 0);
        }

        @SerializedName("customer_name")

        public String customerName;

        @SerializedName("fixed_length")
        public int fixedLength;

        @SerializedName("mobile")
        public String mobile;

        @SerializedName("mobile_type")
        public String mobileType;

        @SerializedName("tip")
        public String tip;

        @SerializedName("new_customer")
        public boolean newCustomer;

        /**
         * 新用户标签
         */
        @SerializedName("new_customer_tag")
        public BannerStyleEntity newCustomerTag;

        @SerializedName("temp_customer")
        @Deprecated
        public boolean tempCustomer;

        @SerializedName("temp_mobile_last_four")
        public String tempMobileLastFour;

        /**
         * 名字来源
         */
        @SerializedName("name_source")
        public int nameSource;

        /**
         * 用户所有标签列表
         */
        @SerializedName("customer_tags")
        public List<BannerStyleEntity> customerTags;

        /**
         * 取件码
         */
        @SerializedName("pickup_code")
        public String pickupCode;
    }
}
