/*
 * Forwards string, long and boolean get and put calls to the config store that the RemoteConfig
 * provider returns for exp_common_data.
 */
package com.valdanor.pinduoduo.arch.config.internal.store2;

import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

public class ExpCommonDataStore {
    /**
     * The supplier is obtained once per instance, and get() resolves the store on every call.
     */
    private final Supplier<ConfigStore> kvStore = RemoteConfig.getProvider().getConfigStore("exp_common_data", true);

    public void putString(String key, String value) {
        kvStore.get().putString(key, value);
    }

    public String getString(String key, String defaultValue) {
        return kvStore.get().getString(key, defaultValue);
    }


    public void putLong(String key, long value) {
        kvStore.get().putLong(key, value);
    }

    public long getLong(String key, long defaultValue) {
        return kvStore.get().getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        kvStore.get().putBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return kvStore.get().getBoolean(key, defaultValue);
    }
}
