/*
 * Gson response whose result object carries mobile, customer_name and waybill_code. These are the
 * same JSON keys that BasePackageInfo maps to its mobile, customerName and waybillCode fields.
 */
package com.valdanor.station.entity.packages;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SensitiveDataResponse extends StationBaseHttpEntity {

    public static class SensitiveData {

        @SerializedName("mobile")
        public String mobile;

        @SerializedName("customer_name")
        public String customerName;

        @SerializedName("waybill_code")
        public String waybillCode;

    }

    @SerializedName("result")
    public SensitiveData result;

}
