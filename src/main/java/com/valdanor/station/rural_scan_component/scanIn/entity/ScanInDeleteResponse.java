/*
 * Gson model for the delete response: the JSON "result" object fills DeleteResult with its own
 * "result" flag and a "total" count.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ScanInDeleteResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public DeleteResult result;

    public class DeleteResult {

        @SerializedName("result")
        public boolean result;

        @SerializedName("total")
        public int total;
    }
}
