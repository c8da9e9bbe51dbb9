/*
 * Gson model for an upload response. The unannotated result field is read from the "result" key.
 * Result splits entries into success_list and fail_list, pages with has_next and total, and
 * reports batch counters and candidate packages.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.List;

public class ScanInUploadResponse extends StationBaseHttpEntity {
    public Result result;

    public static class Result {
        @SerializedName("sms_send_url")
        public String smsUrl;
        /**
         * "has_next" is read into hasMore, as in the other list responses.
         */
        @SerializedName("has_next")
        public boolean hasMore;
        @SerializedName("total")
        public int total;
        @SerializedName("success_list")
        public List<ScanUploadItemEntity> sucList;
        @SerializedName("fail_list")
        public List<ScanUploadItemEntity> failList;
        @SerializedName("batch_id")
        public String batchId;
        /**
         * The fields bathInHasRemain and bathInSuccessNumber are filled from the batch_in_ keys
         * named in their annotations.
         */
        @SerializedName("batch_in_has_remain")
        public boolean bathInHasRemain;
        @SerializedName("batch_in_success_number")
        public int bathInSuccessNumber;
        @SerializedName("batch_in_candidate_pkg_total")
        public int batchInCandidatePkgTotal;
        @SerializedName("candidate_package_list")
        public List<ScanInPackageEntity> candidatePackageList;
    }

}
