/*
 * Response carrying a download url and its md5 value at the top level, next to the shared error
 * fields rather than inside a result object.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

public class LastPackResponse extends StationBaseHttpEntity {
    // 下载地址
    @SerializedName("url")
    public String url;
    // MD5值
    @SerializedName("md5")
    public String md5;
}
