/*
 * Process-wide singleton that forwards every ConfigApi call unchanged to one ConfigKvMap created
 * with it.
 */
package com.valdanor.pinduoduo.arch.config.facade;

import com.valdanor.pinduoduo.arch.config.asset.ConfigCallback;
import com.valdanor.pinduoduo.arch.config.asset.ConfigKvMap;

import java.util.Map;

public class ConfigFacade implements ConfigApi {
    /**
     * Double-checked locking, with volatile so other threads see a fully constructed facade.
     */
    private static volatile ConfigFacade instance = null;
    /**
     * Backing store, fixed at construction; all config state lives here and not in the facade.
     */
    private final ConfigApi core;

    private ConfigFacade() {
        core = new ConfigKvMap();
    }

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

    @Override
    public void load(byte[] data, ConfigCallback callback) {
        core.load(data, callback);
    }

    @Override
    public String getString(String key, String defValue) {
        return core.getString(key, defValue);
    }

    @Override
    public Map<String, String> parseConfigMap(byte[] data) {
        return core.parseConfigMap(data);
    }

    @Override
    public void clear2() {
        core.clear2();
    }

    @Override
    public void setForceUpdate(boolean flag) {
        core.setForceUpdate(flag);
    }
}
