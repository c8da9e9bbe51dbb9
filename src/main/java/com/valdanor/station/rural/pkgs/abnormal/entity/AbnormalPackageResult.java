/*
 * Gson fills logs from the logs key and total from the total key; a missing total stays 0.
 */
package com.valdanor.station.rural.pkgs.abnormal.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AbnormalPackageResult {
    @SerializedName("logs")
    public List<AbnormalPackageItem> logs;

    @SerializedName("total")
    public int total;
}
