/*
 * Gson response wrapping a single BasePackageInfo under result, left null when the key is missing.
 */
package com.valdanor.station.entity.packages;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class BasePackageInfoResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public BasePackageInfo result;

}
