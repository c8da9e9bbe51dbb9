/*
 * Exposes one process-wide config provider that forwards every IConfigProvider call, unchanged, to
 * a ConfigKvMap built when the instance is first created. Callers reach it through get(), so they
 * all share the same map and its init, replace, clear and update-status state.
 */
package com.valdanor.pinduoduo.arch.config.provider;

import com.valdanor.pinduoduo.arch.config.newstartup.ConfigKvMap;
import com.valdanor.pinduoduo.arch.config.newstartup.OnConfigInitListener;

import java.util.Map;

public class ConfigInMemoryProvider implements IConfigProvider {
    private final IConfigProvider configProvider;

    /**
     * Volatile so a thread reading it outside the lock in get() sees a fully constructed instance,
     * not a partly published reference.
     */
    private volatile static ConfigInMemoryProvider INSTANCE;

    /**
     * Double-checked locking: the unlocked null test keeps later calls lock-free, and the second
     * test inside the lock stops two racing first callers from each building a provider.
     */
    public static ConfigInMemoryProvider get() {
        if (INSTANCE == null) {
            synchronized (ConfigInMemoryProvider.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConfigInMemoryProvider();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Private so get() is the only way to obtain an instance; the delegate is set here and never
     * replaced.
     */
    private ConfigInMemoryProvider() {
        this.configProvider = new ConfigKvMap();
    }

    @Override
    public void init(byte[] configData, boolean initUpdateAsync, OnConfigInitListener onConfigInitListener) {
        configProvider.init(configData, initUpdateAsync, onConfigInitListener);
    }

    @Override
    public String get(String key, String defaultStr) {
        return configProvider.get(key, defaultStr);
    }

    @Override
    public Map<String, String> replace(byte[] configData) {
        return configProvider.replace(configData);
    }

    @Override
    public boolean clear() {
        return configProvider.clear();
    }

    @Override
    public boolean ableToSaveLocal() {
        return configProvider.ableToSaveLocal();
    }

    @Override
    public void configUpdated() {
        configProvider.configUpdated();
    }

    @Override
    public void checkMMKVConfigCompleteness() {
        configProvider.checkMMKVConfigCompleteness();
    }

    @Override
    public void setCacheUpdateStatus(boolean isUpdating) {
        configProvider.setCacheUpdateStatus(isUpdating);
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return configProvider.getIsUpdatingDuringProcess();
    }

    @Override
    public Object getSaveFlagLock() {
        return configProvider.getSaveFlagLock();
    }
}
