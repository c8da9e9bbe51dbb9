/*
 * Gson response body whose result maps package_can_out to checkResult, telling whether the scanned
 * package may be checked out.
 */
package com.valdanor.station.scan_component;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class CaptureCheckOutResponse extends StationBaseHttpEntity {

    public PackageOutResultDTO result;

    public static class PackageOutResultDTO {
        @SerializedName("package_can_out")
        public boolean checkResult; // 单号是否可以出库，true代表可以出库，false代表不可以出库
    }

}
