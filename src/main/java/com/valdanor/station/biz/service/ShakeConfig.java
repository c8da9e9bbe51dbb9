package com.valdanor.station.biz.service;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;

/**
 * The shake-to-debug switches, from the remote config key "station.shake_config": a JSON object of
 * booleans. A key that is absent, or a config that can't be read, gives the caller's default.
 */
public enum ShakeConfig {
    INSTANCE;

    private static final String CONFIG_KEY = "station.shake_config";

    public boolean getBoolean(String key, boolean defaultValue) {
        String raw = RemoteConfig.getInstance().getStringConfig(CONFIG_KEY);
        if (raw == null || raw.isEmpty()) {
            return defaultValue;
        }
        try {
            return new org.json.JSONObject(raw).optBoolean(key, defaultValue);
        } catch (org.json.JSONException e) {
            return defaultValue;
        }
    }
}
