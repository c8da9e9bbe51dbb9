/*
 * Gson wrapper around the quality_exp_config object, mapping string keys to per-page quality
 * settings; the map is null when the key is absent.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class QualityExpConfig {
    @SerializedName("quality_exp_config")
    Map<String, QualityExpPageSnModel> qualityExpConfig;

    public Map<String, QualityExpPageSnModel> getQualityExpConfig() {
        return qualityExpConfig;
    }

    public void setQualityExpConfig(Map<String, QualityExpPageSnModel> qualityExpConfig) {
        this.qualityExpConfig = qualityExpConfig;
    }
}
