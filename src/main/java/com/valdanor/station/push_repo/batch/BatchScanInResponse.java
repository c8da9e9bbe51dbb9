/*
 * Gson-mapped result of a batch scan-in round. batchScanIn reads only batchId and hasRemain to
 * decide whether to post another round. The totals, success and failure counts, failed package
 * entities, has_next and the integer result are left to the caller's callback.
 */
package com.valdanor.station.push_repo.batch;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class BatchScanInResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public BatchResult result;

    public static class BatchResult {
        @SerializedName("total")
        public int total;

        @SerializedName("failed_list")
        public List<BatchPackageListEntity> batchFailList;

        @SerializedName("has_next")
        public boolean hasMore;

        @SerializedName("has_remain")
        public boolean hasRemain;

        @SerializedName("success_number")
        public int success_number;

        @SerializedName("failed_number")
        public int failed_number;

        @SerializedName("result")
        public int result;

        @SerializedName("batch_id")
        public String batchId;
    }
}
