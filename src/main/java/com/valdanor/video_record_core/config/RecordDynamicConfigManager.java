/*
 * Process-wide holder of the dynamic BitrateConfig for the "camera.record_configs" key. The first
 * getInstance call loads the current value and registers a change listener, and each change
 * replaces the static table in place. getConfig never returns null, because parsing falls back to
 * an empty BitrateConfig.
 */
package com.valdanor.video_record_core.config;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class RecordDynamicConfigManager {

    /**
     * Volatile so double-checked locking in getInstance publishes a fully constructed instance.
     */
    private static volatile RecordDynamicConfigManager instance = null;
    /**
     * Static and volatile, so other threads see the latest table after a change.
     */
    private static volatile BitrateConfig config;

    /**
     * Loading precedes listener registration, so config is set before any change callback can
     * arrive.
     */
    public RecordDynamicConfigManager() {
        config = loadConfig();
        registerListener2();
    }

    public static RecordDynamicConfigManager getInstance() {
        if (instance == null) {

            synchronized (RecordDynamicConfigManager.class) {
                if (instance == null) {
                    instance = new RecordDynamicConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加载配置
     */
    private BitrateConfig loadConfig() {
        String configKey = "camera.record_configs";
        // An absent key yields "", which parses to an empty table whose getBitrate returns 0.
        String initValue = Configuration.getInstance().getConfiguration(configKey, "");
        Logger.i("RecordDynamicConfigManager", "key: " + configKey + " initValue: " + initValue);
        return parseConfig(initValue);
    }

    /**
     * 注册监听
     */
    private void registerListener2() {
        String configKey = "camera.record_configs";
        ConfigChangeListener configChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i("RecordDynamicConfigManager", "[onConfigChanged]key: " + key + " newValue: " + newValue);
                BitrateConfig parsed = parseConfig(newValue);

                // parseConfig never returns null, so each change replaces the table; an empty or
                // unparsable value installs an empty BitrateConfig.
                if (parsed != null) {
                    config = parsed;
                }
            }
        };
        // A failed registration is only logged, and the table then stays at its loaded value.
        if (Configuration.getInstance().registerListener(configKey, configChangeListener)) {
            Logger.i("RecordDynamicConfigManager", "[registerConfigListener]key: " + configKey + "success");
        } else {
            Logger.i("RecordDynamicConfigManager", "[registerConfigListener]key: " + configKey + "fail");
        }
    }

    /**
     * 解析Config
     */
    private BitrateConfig parseConfig(String configString) {
        BitrateConfig bitrateConfig = null;
        // Parse exceptions are logged and swallowed, so callers always receive a usable object.
        if (!TextUtils.isEmpty(configString)) {
            try {
                bitrateConfig = JSONFormatUtils.fromJson(configString, BitrateConfig.class);
            } catch (Exception e) {
                Logger.i("RecordDynamicConfigManager", "key: " + "camera.record_configs" + " parse exception: " + e.toString());
            }
        }

        if (bitrateConfig == null) {
            bitrateConfig = new BitrateConfig();
        }
        return bitrateConfig;
    }

    public BitrateConfig getConfig() {
        return config;
    }
}
