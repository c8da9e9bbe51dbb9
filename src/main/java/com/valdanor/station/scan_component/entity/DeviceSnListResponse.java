/*
 * Gson model whose result wraps a list of device serial number strings, null when the key is
 * absent.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class DeviceSnListResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public DeviceSnListResult result;

    public static class DeviceSnListResult {
        @SerializedName("device_sn_list")
        public List<String> deviceSnList;
    }
}
