/*
 * Gson response body that keeps the JSON "result" value as an unparsed JsonElement, so a result of
 * any shape can be read later.
 */
package com.valdanor.station.entity.common;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class CommonJsonEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public JsonElement result;
}
