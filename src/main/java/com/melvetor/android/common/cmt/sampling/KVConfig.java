/*
 * Gson model for KV sampling: a default rate string plus a list of per-group KVModel entries.
 */
package com.melvetor.android.common.cmt.sampling;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KVConfig {
    @SerializedName("default_sampling_rate")
    private String defaultSamplingRate;
    /**
     * Null when the config key is absent.
     */
    @SerializedName("config")
    private List<KVModel> config;

    public String getDefaultSamplingRate() {
        return defaultSamplingRate;
    }

    public List<KVModel> getConfig() {
        return config;
    }
}
