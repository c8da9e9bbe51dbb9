/*
 * Answers the Meco core's config, experiment and crash-report queries from the app's own services.
 * Plain config keys get a meco. prefix and go to Configuration, experiment keys go unprefixed to
 * RemoteConfig, and flow control goes to AbTest. Config listeners are wrapped as
 * ConfigChangeListener objects, kept in configListeners and registered under the prefixed key, so
 * later changes reach the core as the new value.
 */
package com.valdanor.station.web.init;

import android.text.TextUtils;

import com.android.meco.core.config.ConfigListener;
import com.android.meco.core.config.ConfigSource;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.HashMap;
import java.util.Map;

import meco.logger.MLog;

/**
 * MecoCore调用本地接口的模板类
 *
 */
public class MecoConfigSource implements ConfigSource {
    /**
     * Keyed by the Meco listener and holding the wrapper registered for it with Configuration.
     */
    private Map<ConfigListener, ConfigChangeListener> configListeners = new HashMap<>();

    @Override
    public String getConfig(String configKey, String defaultValue) {
        // When AppInfo reports silent or debug mode, the key command_config_line gets a built-in
        // JSON default; only the fallback changes, so a stored value still wins.
        String newDefaultValue = defaultValue;
        if ((AppInfo.isSilent() || AppInfo.isDebugEnabled()) && NullSafeOps.safeStringEquals(configKey, "command_config_line")) {
            newDefaultValue = "{\n" +
                    "    \"ignore-certificate-errors\": {\n" +
                    "        \"key\": \"mc_enable_meco_network_auto_detect_async\",\n" +
                    "        \"platform\": \"monika\"\n" +
                    "    }\n" +
                    "}";
        }
        // Example: the key timeout is looked up as meco.timeout.
        return Configuration.getInstance().getConfiguration(withMecoPrefix(configKey), newDefaultValue);
    }

    private static String withMecoPrefix(String key) {
        return "meco" + "." + key;
    }

    @Override
    public void registerConfigListener(String configKey, ConfigListener listener) {
        // Empty keys and null listeners are rejected with a warning, and nothing is registered.
        if (TextUtils.isEmpty(configKey) || listener == null) {
            MLog.w("Meco.MockMecoConfigSource", "registerListener: args can not be null");
            return;
        }
        ConfigChangeListener configChangeListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String nextValue) {
                // Only the new value is forwarded; the key and the previous value are dropped.
                listener.onUpdate(nextValue);
            }
        };
        NullSafeOps.safeMapPut(this.configListeners, listener, configChangeListener);
        Configuration.getInstance().staticRegisterListener(withMecoPrefix(configKey), false, configChangeListener);
    }

    @Override
    public boolean isFlowControl(String abKey, boolean defaultValue) {
        return AbTest.instance().isFlowControl(abKey, defaultValue);
    }

    @Override
    public String getExpValue(String configKey, String defaultValue) {
        if (TextUtils.equals("ab_use_meco_on_android_s", configKey)) {
            RemoteConfig.getInstance().getStringWithDefault(configKey, "true");
        }
        if (TextUtils.equals("ab_use_meco_dex_classloader", configKey)) {
            RemoteConfig.getInstance().getStringWithDefault(configKey, "true");
        }
        // Unlike getConfig, no meco prefix is added here, so experiment keys are looked up exactly
        // as given.
        return RemoteConfig.getInstance().getStringWithDefault(configKey, defaultValue);
    }

    @Override
    public boolean getExpBoolean(String configKey, boolean defaultValue) {
        return RemoteConfig.getInstance().getBooleanOrDefault(configKey, defaultValue);
    }

    @Override
    public void reportHandledException(Throwable throwable) {
        // Hands caught exceptions to the crash plugin as handled reports.
        CrashPlugin.getInstance().reportHandled(throwable);
    }
}
