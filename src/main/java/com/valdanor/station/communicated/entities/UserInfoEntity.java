/*
 * Response body whose result object carries a customer's name, info, mobile number and waybill
 * code, each read from the snake_case JSON key named in its SerializedName annotation.
 */
package com.valdanor.station.communicated.entities;

import com.android.efix.b;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class UserInfoEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public SensitiveData result;

    public static class SensitiveData {

        public static b efixTag;
        @SerializedName("customer_name")
        public String customerName;
        @SerializedName("customer_info")
        public String customerInfo;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("waybill_code")
        public String waybillCode;
    }
}
