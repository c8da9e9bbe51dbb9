/*
 * Gson response that reads the JSON result string into pickupCode rather than a field named
 * result.
 */
package com.valdanor.station.entity.packages;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PickupCodeResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public String pickupCode;

}
