/*
 * Gson response whose result is a single boolean, left false when the key is absent.
 */
package com.valdanor.station.entity.common;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 返回参数仅有 result布尔值的通用返回值
 */
public class CommonBoolEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public boolean result;

}
