/*
 * Gson-mapped page of candidate packages. fetchCandidatePackages passes the nested result, with
 * its entity list, total count and has_next flag, to its callback.
 */
package com.valdanor.station.push_repo.batch;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class BatchPackageListResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public BatchPackageListResult result;

    public class BatchPackageListResult {
        @SerializedName("list")
        public List<BatchPackageListEntity> batchList;

        @SerializedName("total")
        public int total;

        @SerializedName("has_next")
        public boolean hasMore;
    }
}
