/*
 * Gson model pairing an app version range, begin and end, with a sampling rate for that range.
 */
package com.melvetor.android.common.cmt.sampling;

import com.google.gson.annotations.SerializedName;

public class ZeusVersionConfigModel {
    /**
     * Int fields read 0 when their JSON key is missing, so an absent range reads as begin 0 and
     * end 0.
     */
    @SerializedName("begin_app_version")
    private int beginAppVersion;
    @SerializedName("end_app_version")
    private int endAppVersion;
    @SerializedName("version_sampling_rate")
    private int specificVersionSamplingRate;

    public int getBeginAppVersion() {
        return beginAppVersion;
    }

    public int getEndAppVersion() {
        return endAppVersion;
    }

    public int getSpecificVersionSamplingRate() {
        return specificVersionSamplingRate;
    }
}
