/*
 * Gson-mapped configuration for a permission settings entry: an API-level range it applies to, two
 * string-to-string maps, and the parts needed to build a settings Intent.
 */
package com.valdanor.pinduoduo.permission;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionSettingsConfig {

    @SerializedName("min_sdk")
    public int minSdk;

    @SerializedName("max_sdk")
    public int maxSdk = Integer.MAX_VALUE;

    @SerializedName("app_detail_map")
    public Map<String, String> appDetailMap;

    @SerializedName("specific_map")
    public Map<String, String> specificMap;

    @SerializedName("intent_params")
    public IntentParams intentParams;

    /**
     * Marked transient, so Gson neither reads nor writes it; it must be set in code.
     */
    public transient Intent intent;

    public static class IntentParams {
        @SerializedName("action")
        public String action;

        @SerializedName("cmpPkg")
        public String cmpPkg;

        @SerializedName("cmpCls")
        public String cmpCls;

        @SerializedName("extra")
        public Map<String, String> extra;
    }
}
