/*
 * Gson response that keeps result as an unparsed JsonElement, so callers read whatever shape it
 * has.
 */
package com.valdanor.station.entity.common;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 返回参数仅有 result对象的通用返回值
 */
public class JsonResultEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public JsonElement result;

}
