package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the CDN check: for each component build and package form asked about, whether it may
 * be downloaded now.
 */
public class CDNCheckResp implements Serializable {

    @SerializedName("object_list")
    public List<CDNCheckCompResult> objectList;

    public static class CDNCheckCompResult implements Serializable {

        @SerializedName("comp_id")
        public String compId;

        @SerializedName("build_no")
        public String buildNo;

        @SerializedName("allow_download")
        public boolean allowDownload;

        /**
         * One of CDNCheckHelper's server codes (SUCCESS, NOT_EXISTS, ...).
         */
        @SerializedName("code")
        public int code;

        /**
         * 0 for br, 1 for 7z, as in CDNCheckCompInfo.
         */
        @SerializedName("compress_type")
        public int compressType;

        @SerializedName("diff")
        public boolean diff;
    }
}
