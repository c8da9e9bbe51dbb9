/*
 * Gson-mapped response of the single scan-in endpoint that scanIn posts to. Its result carries
 * PackageData (package id, print data, image name), a temporary mobile status flag, and a page of
 * candidate package entities with total and has_next. scanIn leaves reading all of it to the
 * caller's JsonCallback.
 */
package com.valdanor.station.push_repo.batch;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class BatchPreScanInResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public PreScanInResult result;

    public static class PreScanInResult {
        @SerializedName("package_data")
        public PackageData packageData;

        @SerializedName("temporary_mobile_status")
        public boolean temporaryMobileStatus;

        @SerializedName("list")
        public List<BatchPackageListEntity> batchList;

        @SerializedName("total")
        public int total;

        @SerializedName("has_next")
        public boolean hasMore;
    }

    public static class PackageData {
        @SerializedName("package_id")
        public long packageId;

        @SerializedName("print_data")
        public String printData;

        @SerializedName("image_name")
        public String imageName;
    }
}
