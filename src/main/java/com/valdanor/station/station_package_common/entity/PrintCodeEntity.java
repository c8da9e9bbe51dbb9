/*
 * Response whose JSON "result" holds a plain string, kept in the public result field.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PrintCodeEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public String result;

}
