/*
 * Gson model for one activity entry that inherits the AB key and second-based window from
 * DurationABConfig, so callers check isConfigValid before using the id, the rate read from key "i"
 * and the broadcast list.
 */
package com.valdanor.pinduoduo.activity.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.activity.base.DurationABConfig;
import com.valdanor.pinduoduo.activity.xqc.OralBroadcastTimeModel;

import java.util.List;

/**
 * 口播&AB配置
 */
public class OralBroadcastActivity extends DurationABConfig {

    @SerializedName("id")
    private String id;

    @SerializedName("i")
    private int interceptRate;

    /**
     * Gson leaves this null when oral_broadcast is missing, and the getter returns it as is, so
     * callers must check for null.
     */
    @SerializedName("oral_broadcast")
    private List<OralBroadcastTimeModel> oralBroadcastTimeModels;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getInterceptRate() {
        return interceptRate;
    }

    public void setInterceptRate(int interceptRate) {
        this.interceptRate = interceptRate;
    }

    public List<OralBroadcastTimeModel> getOralBroadcastTimeModels() {
        return oralBroadcastTimeModels;
    }

    public void setOralBroadcastTimeModels(List<OralBroadcastTimeModel> oralBroadcastTimeModels) {
        this.oralBroadcastTimeModels = oralBroadcastTimeModels;
    }
}
