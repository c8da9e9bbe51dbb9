/*
 * Gson model for a shipment's tracking: result carries an integer ship id and the tracking number
 * string, with ship_id left 0 when absent.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ShipTrackResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public ShipTrackResult result;

    public static class ShipTrackResult {
        @SerializedName("ship_id")
        public int shipId;

        @SerializedName("track_number")
        public String trackNumber;
    }
}
