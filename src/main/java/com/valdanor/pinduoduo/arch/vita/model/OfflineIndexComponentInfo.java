/*
 * Public Gson-mapped fields that describe a component's index: its name under cpnt_id, build
 * number, index URL with its sign key, and version.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OfflineIndexComponentInfo implements Serializable {
    @SerializedName("cpnt_id")
    public String uniqueName;

    @SerializedName("build_no")
    public String buildNumber;

    @SerializedName("index_url")
    public String indexUrl;

    @SerializedName("index_signkey")
    public String indexSignKey;

    @SerializedName("version")
    public String version;

}
