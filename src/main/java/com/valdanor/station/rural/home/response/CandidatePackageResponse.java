/*
 * Gson response entity whose result carries a total count and the list of candidate packages as
 * DeliveryOrder entries, mapped from the JSON fields named in the annotations.
 */
package com.valdanor.station.rural.home.response;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.List;

public class CandidatePackageResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public CandidatePackageResult result;

    public static class CandidatePackageResult {
        /**
         * Read from the JSON "total" field; it defaults to 0 when the field is absent.
         */
        @SerializedName("total")
        public int total;

        @SerializedName("candidate_package_list")
        public List<DeliveryOrder> candidatePackageList;
    }
}
