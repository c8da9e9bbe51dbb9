/*
 * Lazily created process-wide singleton whose first construction runs ConfigManager.init; after
 * that each public method forwards straight to ConfigManager.getInstance() and returns its result
 * unchanged.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.ConfigManager;

public class ConfigFacade {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance,
     * which also keeps ConfigManager.init to a single run.
     */
    private static volatile ConfigFacade instance;

    public static ConfigFacade getInstance() {
        if (instance == null) {
            synchronized (ConfigFacade.class) {
                if (instance == null) {
                    instance = new ConfigFacade();
                }
            }
        }
        return instance;
    }

    private ConfigFacade() {
        init();
    }

    private void init() {
        ConfigManager.init();
    }

    public void remove(String key) {
        ConfigManager.getInstance().remove(key);
    }

    public void putBoolean(String key, boolean value) {
        ConfigManager.getInstance().putBoolean(key, value);
    }

    public String getAppId() {
        return ConfigManager.getInstance().getAppId();
    }

    public String getSessionId() {
        return ConfigManager.getInstance().getSessionId();
    }

    public String getString(String key, String defValue) {
        return ConfigManager.getInstance().getString(key, defValue);
    }
}
