/*
 * Gson-mapped response of the candidate package delete call. deletePackage treats a missing
 * result, or an inner result flag of false, as a failure and shows the server error message.
 */
package com.valdanor.station.push_repo.batch;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class BatchPackageDeleteResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public DeleteResult result;

    public static class DeleteResult {
        @SerializedName("result")
        public boolean result;

        @SerializedName("total")
        public int total;
    }
}
