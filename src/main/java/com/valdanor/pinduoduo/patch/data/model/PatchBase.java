/*
 * Gson-mapped base fields shared by patch descriptors: checksum, size, download location, version
 * name, build number and server time. It is Serializable so subclasses can be passed whole.
 */
package com.valdanor.pinduoduo.patch.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class PatchBase implements Serializable{

    @SerializedName(value = "md5")
    public String md5;

    @SerializedName(value = "size")
    public long size;

    @SerializedName(value = "url")
    public String url;

    /**
     * version name
     */
    @SerializedName(value = "version")
    public String version;

    @SerializedName(value = "build_no")
    public int buildNo;

    /**
     * 当前服务器时间
     */
    @SerializedName(value = "server_time")
    public long serverTime;
}
