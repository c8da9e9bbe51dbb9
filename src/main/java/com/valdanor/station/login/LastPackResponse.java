/*
 * Gson fills the url and md5 fields from a JSON reply, alongside the inherited base-entity fields.
 */
package com.valdanor.station.login;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 负责定义请求返回的json变为对象的类
 */
public class LastPackResponse extends StationBaseHttpEntity {
    /**
     * The annotation fixes the JSON key, so renaming fields keeps parsing intact.
     */
    @SerializedName("url")
    public String url;  //     下载包链接
    @SerializedName("md5")
    public String md5;  //     下载包md5
}
