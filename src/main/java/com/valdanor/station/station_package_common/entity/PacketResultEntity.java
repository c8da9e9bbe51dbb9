/*
 * Response whose JSON "result" holds a single boolean, which stays false when the key is missing.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PacketResultEntity extends StationBaseHttpEntity {


    @SerializedName("result")
    public boolean result;
}
