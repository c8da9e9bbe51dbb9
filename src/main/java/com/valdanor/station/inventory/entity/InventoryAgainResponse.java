/*
 * Maps the JSON reply to restarting an inventory: whether the reset succeeded, plus counts of the
 * packages and shelves still uncounted.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class InventoryAgainResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public InventoryAgainResult result;

    public static class InventoryAgainResult {
        /**
         * A missing key leaves this false, the same value as a failed reset.
         */
        @SerializedName("reset_result")
        public boolean resetResult;
        @SerializedName("uncounted_package_num")
        public int uncountedPackageNum;
        @SerializedName("uncounted_shelf_num")
        public int uncountedShelfNum;
    }
}
