/*
 * Gson response model that adds the JSON "result" boolean to the fields of the shared base HTTP
 * entity.
 */
package com.valdanor.station.station_search.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class AllPopEntity extends StationBaseHttpEntity{

    @SerializedName("result")
    public boolean result;

}
