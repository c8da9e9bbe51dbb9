/*
 * Full patch upgrade descriptor parsed by Gson, adding patch-specific fields to those of
 * PatchBase. These cover the patch version, rollback flag, trigger, type, commit id, internal
 * number, the process to apply in and the list of processes. They also include the release note,
 * debug flag, sequence number and the A/B result.
 */
package com.valdanor.pinduoduo.patch.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PatchUpgradeInfo extends PatchBase implements Serializable {

    @SerializedName(value = "patch_version")
    public long patchVersion;

    @SerializedName(value = "rollback")
    public boolean rollback;

    @SerializedName(value = "trigger")
    public int trigger;

    @SerializedName(value = "type")
    public int type;

    @SerializedName(value = "commit_id")
    public String commitId;

    @SerializedName(value = "internal_no")
    public String internalNo;

    @SerializedName(value = "apply_process")
    public int applyProcess;

    @SerializedName(value = "processes")
    public List<String> processes;

    @SerializedName(value = "release_note")
    public String releaseNote;

    /**
     * The initializers keep false and 0 when the JSON has no such key, because Gson runs the
     * no-argument constructor.
     */
    @SerializedName(value = "isDebug")
    public boolean debug = false;

    @SerializedName(value = "patch_seq")
    public int patchSeq = 0;

    @SerializedName(value = "ab_result")
    public PatchExp abResult;

    @Override
    public String toString() {
        // The rollback field is printed under the label clearFlag, so log lines use that name for
        // it.
        return "PatchUpgradeInfo{" +
                "patchVersion=" + patchVersion +
                ", clearFlag=" + rollback +
                ", trigger=" + trigger +
                ", type=" + type +
                ", commitId='" + commitId + '\'' +
                ", internalNo='" + internalNo + '\'' +
                ", applyProcess=" + applyProcess +
                ", processes=" + processes +
                ", releaseNote='" + releaseNote + '\'' +
                ", isDebug=" + debug +
                ", patchSeq=" + patchSeq +
                ", abResult=" + abResult +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                ", buildNo=" + buildNo +
                ", serverTime=" + serverTime +
                '}';
    }
}
