/*
 * Gson response whose result is a plain string, left null when the key is missing.
 */
package com.valdanor.station.entity.common;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 返回参数仅有 result 字符串的通用返回值
 */
public class StringResultEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public String result;

}
