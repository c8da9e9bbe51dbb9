/*
 * Gson model for a light bar scan response whose result carries the scanned content and the light
 * serial number.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class LightBarScanEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public ResultDTO result;

    public static class ResultDTO {
        @SerializedName("content")
        public String content;
        @SerializedName("light_sn")
        public String lightSn;
    }
}
