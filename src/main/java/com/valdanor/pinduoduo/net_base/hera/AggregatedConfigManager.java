/*
 * Keeps a JSON object parsed from the "hera.net_aggregated_config" configuration value and answers
 * int and long lookups by enum key, falling back to the caller's default. The object is loaded
 * once when the singleton is built, and a change listener registered in the same constructor
 * replaces it whenever that key changes. Readers share only the volatile config field, so a lookup
 * sees either the old or the new object, never a half-built one. Until a valid value has been
 * parsed, every lookup returns its default.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import org.json.JSONObject;

public final class AggregatedConfigManager {

    private static final String TAG = "HeraAggregatedConfigManager";

    private volatile JSONObject config = null;

    private AggregatedConfigManager() {
        // The initial load must run before the listener is registered; an empty or unparseable
        // value here leaves config null, so lookups return defaults until a valid change arrives.
        updateConfig(Configuration.getInstance().getConfiguration("hera.net_aggregated_config", ""), true);
        Configuration.getInstance().staticRegisterListener("hera.net_aggregated_config", false, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prev_value, String new_value) {
                // The listener acts only on this exact key and passes false so the log tells
                // refreshes apart from the initial load.
                if (TextUtils.equals("hera.net_aggregated_config", key)) {
                    updateConfig(new_value, false);
                }
            }
        });
    }

    /**
     * Holds the lazily created singleton and the monitor used to create it; instance is volatile
     * so the double-checked read in getInstance cannot see a partly constructed manager.
     */
    private static class Singular {
        private static volatile AggregatedConfigManager instance = null;
        private static final Object lock = new Object();

    }

    public static AggregatedConfigManager getInstance() {
        if (Singular.instance == null) {
            synchronized (Singular.lock) {
                if (Singular.instance == null) {
                    Singular.instance = new AggregatedConfigManager();
                }
            }
        }
        return Singular.instance;
    }


    /**
     * The field is replaced only after the JSONObject constructor succeeds, so an empty string or
     * malformed JSON keeps the previous config instead of clearing it.
     */
    private void updateConfig(String config_str, boolean isInit) {
        try {
            if (!TextUtils.isEmpty(config_str)) {
                config = new JSONObject(config_str);
                Logger.i(TAG, "updateConfig version:" + config.optInt("aggregated_version", 0) + " isInit:" + isInit);
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, "updateConfig error: " + SafeCalls.getMessage(throwable));
        }
    }

    /**
     * A missing key or a value optInt cannot convert yields defValue; for example, with no
     * "titan_use_bad_accesstoken_limit" entry, getInt(titan_use_bad_accesstoken_limit, 3) returns
     * 3. A null key throws inside the try, is logged as "null" and also yields defValue.
     */
    public int getInt(AggregatedConfigKey key, int defValue) {
        try {
            if (config != null) {
                return config.optInt(key.getKey(), defValue);
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, "getInt:" + (key != null ? key.getKey() : "null") + "  occur:" + SafeCalls.getMessage(throwable));
        }
        return defValue;
    }

    public long getLong(AggregatedConfigKey key, long defValue) {
        try {
            if (config != null) {
                return config.optLong(key.getKey(), defValue);
            }
        } catch (Throwable throwable) {
            Logger.e(TAG, "getLong:" + (key != null ? key.getKey() : "null") + "  occur:" + SafeCalls.getMessage(throwable));
        }
        return defValue;
    }

    public enum AggregatedConfigKey {

        yak_timeinfo_try_sync_delta("yak_timeinfo_try_sync_delta"),
        yak_timeinfo_try_sync_delta_v2("yak_timeinfo_try_sync_delta_v2"),
        yak_timeinfo_sync_net_threshold("yak_timeinfo_sync_net_threshold"),
        yak_timeinfo_sync_net_threshold_v2("yak_timeinfo_sync_net_threshold_v2"),
        get_gslb_redirectInfo_syncTime("get_gslb_redirectInfo_syncTime"),
        verify_auth_token_expire_mills("verify_auth_token_expire_mills"),
        titan_use_bad_accesstoken_limit("titan_use_bad_accesstoken_limit"),
        dual_network_enhance_api_biz_timeout_mills("dual_network_enhance_api_biz_timeout_mills");

        /**
         * Each constant carries the JSON field name looked up in the config object.
         */
        AggregatedConfigKey(String key) {
            this.key = key;
        }

        private final String key;

        public String getKey() {
            return key;
        }
    }

}
