/*
 * Base response whose result is a bare string instead of a nested object.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class StringResultEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public String result;
}
