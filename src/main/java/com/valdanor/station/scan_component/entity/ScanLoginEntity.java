/*
 * Gson model for a scan login reply; its token key is the camelCase "verifyAuthToken", unlike the
 * snake_case keys of the other response models.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ScanLoginEntity extends StationBaseHttpEntity {


    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("verifyAuthToken")
        public String verifyAuthToken;
    }

}
