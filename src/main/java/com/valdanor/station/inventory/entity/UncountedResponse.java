/*
 * Maps the overall tally of uncounted packages and uncounted shelves that the server returns for
 * an inventory.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class UncountedResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public UncountedResult result;
    public static class UncountedResult {
        @SerializedName("uncounted_package_num")
        public int uncounted_package_num;
        @SerializedName("uncounted_shelf_num")
        public int uncounted_shelf_num;

        /**
         * Prints both counts; for example, 3 packages on 2 shelves gives
         * UncountedResult{uncounted_package_num=3, uncounted_shelf_num=2}.
         */
        @Override
        public String toString() {
            return "UncountedResult{" +
                "uncounted_package_num=" + uncounted_package_num +
                ", uncounted_shelf_num=" + uncounted_shelf_num +
                '}';
        }
    }
}
