package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.io.Serializable;

/**
 * One package form of a component build asked about in the CDN check: full or diff, br or 7z,
 * with the url it would be downloaded from.
 */
public class CDNCheckCompInfo implements Serializable {

    public static final int COMPRESS_BR = 0;
    public static final int COMPRESS_7Z = 1;

    @SerializedName("comp_id")
    public String compId;

    @SerializedName("build_no")
    public String buildNo;

    @SerializedName("diff")
    public boolean diff;

    @SerializedName("compress_type")
    public int compressType;

    @SerializedName("url")
    public String url;

    private CDNCheckCompInfo(RemoteComponentInfo info, boolean diff, int compressType, String url) {
        this.compId = info.componentId;
        this.buildNo = info.buildNumber;
        this.diff = diff;
        this.compressType = compressType;
        this.url = url;
    }

    public static CDNCheckCompInfo buildDiffBr(RemoteComponentInfo info) {
        return new CDNCheckCompInfo(info, true, COMPRESS_BR, info.getBrotliDiffPair().first);
    }

    public static CDNCheckCompInfo buildFullBr(RemoteComponentInfo info) {
        return new CDNCheckCompInfo(info, false, COMPRESS_BR, info.getBrotliPair().first);
    }

    public static CDNCheckCompInfo buildFull7z(RemoteComponentInfo info) {
        return new CDNCheckCompInfo(info, false, COMPRESS_7Z, info.getSevenzPair().first);
    }
}
