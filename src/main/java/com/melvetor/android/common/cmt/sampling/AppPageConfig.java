package com.melvetor.android.common.cmt.sampling;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound sampling config of one report kind: its default rate, kept as the string delivered.
 */
public class AppPageConfig {
    @SerializedName("default_sampling_rate")
    private String defaultSamplingRate;

    public String getDefaultSamplingRate() {
        return defaultSamplingRate;
    }
}
