/*
 * Response wrapper whose JSON "result" object is parsed into a PacketDetailEntity and read through
 * getResult.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class DetailResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private PacketDetailEntity result;

    public PacketDetailEntity getResult() {
        return result;
    }
}
