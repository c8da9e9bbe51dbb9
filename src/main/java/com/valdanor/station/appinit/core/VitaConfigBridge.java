/*
 * Answers vita's config questions from RemoteConfig. Plain lookups forward the key and default.
 * The two listener methods wrap the caller's callback in a RemoteConfig change listener.
 * getBooleanFromCache ignores its arguments and returns false.
 */
package com.valdanor.station.appinit.core;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;

public class VitaConfigBridge implements ConfigProvider {

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return RemoteConfig.getInstance().getBooleanOrDefault(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        // getString and getConfiguration use getStringOrDefault, while getStringOrDefault and
        // getExpValue use getStringWithDefault.
        return RemoteConfig.getInstance().getStringOrDefault(key, defValue);
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        return RemoteConfig.getInstance().getStringWithDefault(key, defaultValue);
    }

    @Override
    public boolean getBooleanFromCache(String key, boolean defValue) {
        // Always false, even when defValue is true.
        return false;
    }

    @Override
    public boolean listenBoolean(String key, boolean defValue, ConfigProvider.ConfigChangeListener listener) {
        // Returns the current value and registers a listener. The wrapper forwards only changes
        // whose key equals the requested key, and passes on only the new value.
        return RemoteConfig.getInstance().getBooleanAndListen(key, defValue, new com.valdanor.pinduoduo.arch.config.ConfigChangeListener() {
            @Override
            public void onConfigChange(String changedKey, String oldValue, String newValue) {
                if (TextUtils.equals(changedKey, key)) {
                    listener.onConfigChanged(key, newValue);
                }
            }
        });
    }

    @Override
    public String getExpValue(String key, String defaultValue) {
        return RemoteConfig.getInstance().getStringWithDefault(key, defaultValue);
    }

    @Override
    public String getConfiguration(String key, String defaultValue) {
        return RemoteConfig.getInstance().getStringOrDefault(key, defaultValue);
    }

    @Override
    public boolean registerConfigListener(String key, boolean isMmap, ConfigListener listener) {
        // There is no key filter here: every change the listener receives is forwarded with its
        // own key and new value. The result is whatever addListener returns.
        return RemoteConfig.addListener(key, isMmap, new com.valdanor.pinduoduo.arch.config.ConfigChangeListener() {
            @Override
            public void onConfigChange(String changedKey, String oldValue, String newValue) {
                listener.onConfigChanged(changedKey, newValue);
            }
        });
    }

    @Override
    public boolean isConfigUpdatedCurrentProcess() {
        // Same answer as ConfigurationImpl.isUpdatedCurrentProcess.
        return RemoteConfig.getInstance().isEnabledFor(2);
    }

    @Override
    public boolean isFlowControl(String key, boolean defaultValue) {
        // A plain boolean lookup with the given default.
        return RemoteConfig.getInstance().getBooleanOrDefault(key, defaultValue);
    }
}
