/*
 * Target for Gson when the bundled version.json is read; it holds commit_id.
 */
package com.valdanor.pinduoduo.patch.data.model;

import com.google.gson.annotations.SerializedName;

public class VersionJson {
    @SerializedName("commit_id")
    public String commitId;
}
