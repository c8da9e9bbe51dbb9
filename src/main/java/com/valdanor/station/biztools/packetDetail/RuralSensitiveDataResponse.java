/*
 * Response for the complete-receiver lookup: the base HTTP fields plus a result holding the
 * receiver name, stored as customerName, and the mobile.
 */
package com.valdanor.station.biztools.packetDetail;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class RuralSensitiveDataResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public SensitiveData result;

    public static class SensitiveData {
        @SerializedName("receiver_name")
        public String customerName;
        @SerializedName("mobile")
        public String mobile;
    }
}
