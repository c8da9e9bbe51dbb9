/*
 * Holds an MD5, URL and size for a download, with Gson names matching the JSON keys so it can
 * round-trip through JSON.
 */
package com.valdanor.station.biztools.download;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseDownloadInfo implements Serializable {

    @SerializedName("md5")
    public String md5;

    @SerializedName("url")
    public String url;

    @SerializedName("size")
    public long size;

    /**
     * size is left at 0 here.
     */
    public BaseDownloadInfo(String md5, String url) {
        this.md5 = md5;
        this.url = url;
    }
}
