/*
 * Gson model for a paged package list: "has_next" is read into hasMore, alongside "total" and the
 * "candidate_package_list" entries.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class ScanInPackageListResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public PackageListResult result;

    public class PackageListResult {
        @SerializedName("has_next")
        public boolean hasMore;

        @SerializedName("total")
        public int total;

        @SerializedName("candidate_package_list")
        public List<ScanInPackageEntity> candidatePackageList;
    }
}
