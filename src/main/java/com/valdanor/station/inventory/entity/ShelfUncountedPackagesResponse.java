/*
 * Maps the reply giving one shelf's number and how many of its packages are still uncounted; a
 * missing key leaves the count at 0.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ShelfUncountedPackagesResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public ShelfUncountedPackagesResult result;

    public static class ShelfUncountedPackagesResult {
        @SerializedName("uncounted_package_num")
        public int uncountedPackageNum;
        @SerializedName("shelf_number")
        public String shelfNumber;
    }
}
