/*
 * Response wrapper parsing the JSON "result" object into a SearchItemEntity, which is exposed
 * through getResult with no setter.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SinglePackageEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    private SearchItemEntity result;

    public SearchItemEntity getResult() {
        return result;
    }
}
