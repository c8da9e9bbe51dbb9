/*
 * Gson-mapped container holding the config map, each key mapped to its FullValue rules.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class ConfigBean implements Serializable {

    @SerializedName("configs")
    public Map<String, FullValue> configs;

}
