/*
 * Gson model whose result wraps one op_result flag; a missing flag reads as false, while a missing
 * result object leaves result null.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class OpResultResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public OpResult result;

    public static class OpResult {
        @SerializedName("op_result")
        public boolean opResult;
    }
}
