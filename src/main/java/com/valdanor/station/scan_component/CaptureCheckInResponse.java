/*
 * Gson response body whose result exposes the pkg_exist flag as checkResult, alongside
 * StationBaseHttpEntity's common fields.
 */
package com.valdanor.station.scan_component;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class CaptureCheckInResponse extends StationBaseHttpEntity {

    public PackageQueryResultDTO result;

    public static class PackageQueryResultDTO {
        @SerializedName("pkg_exist")
        public boolean checkResult;
    }

}
