/*
 * Reads, writes and clears string and long values in the shared "exp_common_data" config store,
 * passing each call straight through with no caching or checks.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

public class CommonPairs {
    /**
     * The store supplier is built as the object is created, so RemoteConfig's provider must
     * already be available; every call then goes through get() to the same store.
     */
    private final Supplier<MyMMKV> commonMMKV = ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore("exp_common_data", true));

    public void putMMKVString(String key, String value) {
        commonMMKV.get().put(key, value);
    }

    public String get(String key, String defaultValue) {
        return commonMMKV.get().get(key, defaultValue);
    }

    public void clear() {
        commonMMKV.get().clear();
    }

    public void putLong(String key, long value) {
        commonMMKV.get().putLong(key, value);
    }

    public long getLong(String key, long defaultValue) {
        return commonMMKV.get().getLong(key, defaultValue);
    }
}
