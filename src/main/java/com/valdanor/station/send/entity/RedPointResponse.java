/*
 * Response whose data holds one red_point value. It is parsed as a long, and stays 0 when the key
 * is missing.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class RedPointResponse extends StationBaseHttpEntity {

    @SerializedName("data")
    public RedPointData data;

    public static class RedPointData {

        @SerializedName("red_point")
        public long redPoint;
    }
}
