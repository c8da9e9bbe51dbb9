/*
 * Gson model for a response whose result is one boolean, left false when the key is missing.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class BooleanResultResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public boolean result;
}
