/*
 * Response entity whose only own field is a result flag read from the result key.
 */
package com.valdanor.station.entity.packages;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BaseEntity;

public class PackageEditEntity extends BaseEntity{
    @SerializedName("result")
    public boolean result;
}
