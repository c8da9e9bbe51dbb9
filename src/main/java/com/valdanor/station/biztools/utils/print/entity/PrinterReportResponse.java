/*
 * Gson model of the reply to a printer report. Its result pairs an authenticate block, which gives
 * an identifier and whether it is authenticatable, with a rom block that describes a new version
 * by download URL, md5 and note.
 */
package com.valdanor.station.biztools.utils.print.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PrinterReportResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public Result result;

    public static class Authenticate {
        @SerializedName("identifier")
        public String identifier;
        @SerializedName("authenticatable")
        public boolean authenticatable;
    }

    public static class Rom {
        @SerializedName("new_version")
        public boolean newVersion;
        /**
         * forceInstall is mapped as an int rather than a boolean, so it keeps whatever number the
         * server sends.
         */
        @SerializedName("force_install")
        public int forceInstall;
        @SerializedName("download_url")
        public String downloadUrl;
        /**
         * The md5 is only held here as a string; no check against it is made in this class.
         */
        @SerializedName("md5")
        public String md5;
        @SerializedName("note")
        public String note;
    }

    public static class Result {
        @SerializedName("authenticate")
        public Authenticate authenticate;
        @SerializedName("rom")
        public Rom rom;
    }
}
