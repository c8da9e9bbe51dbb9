/*
 * Maps a page of uncounted packages as a total and a detail list of UncountedPackageItem.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.Collections;
import java.util.List;

public class UncountedPackageResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public UncountedPackageResult result;

    public static class UncountedPackageResult {
        @SerializedName("total")
        public int total;
        @SerializedName("detail")
        private List<UncountedPackageItem> detail;

        /**
         * Returns the immutable empty list when detail was absent or null, so callers can iterate
         * without null checks. Adding to that empty result throws, while a non-null detail is
         * returned as the live list.
         */
        public List<UncountedPackageItem> getList() {
            return detail == null ? Collections.emptyList() : detail;
        }
    }
}
