/*
 * A base HTTP response whose result key Gson maps to the log page; result stays null when that key
 * is absent.
 */
package com.valdanor.station.rural.pkgs.abnormal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class AbnormalPackageResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public AbnormalPackageResult result;
}
