/*
 * Gson model binding a JSON "configs" object to a map from key to FullValue.
 */
package com.valdanor.pinduoduo.arch.config.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class ConfigGroup implements Serializable {
   @SerializedName("configs")
   public Map<String, FullValue> configs;

}
