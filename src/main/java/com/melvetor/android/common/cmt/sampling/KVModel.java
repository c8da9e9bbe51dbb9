/*
 * Gson model for one KV group: its group_id, a default rate string, and a map from metric id to
 * rate string.
 */
package com.melvetor.android.common.cmt.sampling;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class KVModel {
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("default_sampling_rate")
    private String defaultSamplingRate;
    /**
     * Declared as HashMap, so Gson builds a HashMap here; null if metric_id_config is missing.
     */
    @SerializedName("metric_id_config")
    private HashMap<String, String> metricIdConfig;

    public String getGroupId() {
        return groupId;
    }

    public String getDefaultSamplingRate() {
        return defaultSamplingRate;
    }

    public HashMap<String, String> getMetricIdConfig() {
        return metricIdConfig;
    }
}
