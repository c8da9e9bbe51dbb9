/*
 * Gson-mapped root whose "configs" map holds each config key's FullValue entry.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class ConfigBean implements Serializable {

    @SerializedName("configs")
    public Map<String, FullValue> configs;
}
