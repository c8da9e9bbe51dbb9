/*
 * Gson response extending the base HTTP entity; result maps to SensitiveData, whose four strings
 * bind the waybill code, mobile, customer name and customer info keys.
 */
package com.valdanor.station.send_home;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SendHomeSensitiveDataResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public SensitiveData result;

    public static class SensitiveData {
        @SerializedName("waybill_code")
        public String waybillCode;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("customer_name")
        public String customerName;
        @SerializedName("customer_info")
        public String customerInfo;

    }
}
