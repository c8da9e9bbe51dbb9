/*
 * Keeps one process-wide config provider that implements IConfigProvider by passing every call,
 * unchanged, to a ConfigKvMap built once in the private constructor. It holds no other state, so
 * its behaviour and any required call order come from ConfigKvMap.
 */
package com.valdanor.pinduoduo.arch.config.mango.provider;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.ConfigKvMap;
import com.valdanor.pinduoduo.arch.config.mango.newstartup.OnConfigInitListener;

import java.util.Map;

public class ConfigInMemoryProvider implements IConfigProvider {

    private final IConfigProvider configProvider;
    /**
     * get() fills this field with double-checked locking. It is volatile so that a thread seeing a
     * non-null value also sees the finished constructor, and racing threads build only one
     * instance.
     */
    private static volatile ConfigInMemoryProvider INSTANCE = null;

    public static ConfigInMemoryProvider get() {
        if (INSTANCE == null) {
            synchronized (ConfigInMemoryProvider.class) {
                if (INSTANCE == null)
                    INSTANCE = new ConfigInMemoryProvider();
            }
        }
        return INSTANCE;
    }

    private ConfigInMemoryProvider() {
        // This is the only place the delegate is created, so every caller of get() shares the same
        // ConfigKvMap.
        configProvider = new ConfigKvMap();
    }

    @Override
    public void init(byte[] content, boolean isPredownloadVersion, OnConfigInitListener initListener) {
        configProvider.init(content, isPredownloadVersion, initListener);
    }

    @Override
    public String get(String key, String def) {
        return configProvider.get(key, def);
    }

    @Override
    public Map<String, String> replace(byte[] content) {
        return configProvider.replace(content);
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
    public void setCacheUpdateStatus(boolean isUpdating){
        configProvider.setCacheUpdateStatus(isUpdating);
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        return configProvider.getIsUpdatingDuringProcess();
    }

    @Override
    public Object getSaveFlagLock() {
        // The delegate's own lock object is returned, so callers that synchronize on it use the
        // same monitor the delegate uses.
        return configProvider.getSaveFlagLock();
    }
}
