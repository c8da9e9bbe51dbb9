/*
 * Gson reads the response's JSON "result" value into the single String field.
 */
package com.valdanor.station.entity.common;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 *  字符类型接口返回体
 */
public class MoveStringEntity extends StationBaseHttpEntity{
    @SerializedName("result")
    public String result;
}
