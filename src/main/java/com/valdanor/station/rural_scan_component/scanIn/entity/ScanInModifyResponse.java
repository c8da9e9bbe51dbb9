/*
 * Gson model for a modify response. ModifyResult carries the "result" flag, the "print_data" and
 * "new_pick_code" strings, and a nested "candidate_package" parsed as a ScanInPackageEntity.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ScanInModifyResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public ModifyResult result;

    public class ModifyResult {
        @SerializedName("result")
        public boolean result;

        @SerializedName("print_data")
        public String printData;

        @SerializedName("new_pick_code")
        public String newPickCode;

        @SerializedName("candidate_package")
        public ScanInPackageEntity candidatePackage;

    }
}
