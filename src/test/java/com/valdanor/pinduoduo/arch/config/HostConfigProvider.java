package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;

/**
 * For remote-config tests: the host's provider as RemoteConfigInitTask sets it, for what the
 * config store needs: one MMKV-backed ConfigStore per namespace, built on first use; the app key
 * (the signed-in user) and the hosts are the test's.
 */
public class HostConfigProvider implements RemoteConfigProvider {
    private final Supplier<String> appKey;
    private final String apiHost;
    private final String configHost;

    /** apiHost: where the updates started at launch go; configHost: the config file host setting. */
    public HostConfigProvider(Supplier<String> appKey, String apiHost, String configHost) {
        this.appKey = appKey;
        this.apiHost = apiHost;
        this.configHost = configHost;
    }

    @Override
    public String getAppKey() {
        return appKey.get();
    }

    @Override
    public Supplier<ConfigStore> getConfigStore(final String namespace, final boolean fallback) {
        return Lazies.memoize(new Supplier<ConfigStore>() {
            @Override
            public ConfigStore get() {
                return new MmkvConfigImpl(namespace, fallback);
            }
        });
    }

    @Override
    public ConfigInfo getHeader() {
        return new ConfigInfo("APP_KEY_PLACEHOLDER", "APP_ID_PLACEHOLDER", "netbar_Android");
    }

    @Override
    public String getSessionId() {
        return "arm64-v8a";
    }

    @Override
    public ConfigSnapshot getConfigSnapshot() {
        return new ConfigSnapshot() {
        };
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getDeviceId() {
        return "device";
    }

    @Override
    public ConfigValueProvider getValueProvider() {
        return new ConfigValueProvider() {
            @Override
            public String getValueFor(boolean isOnline) {
                return apiHost;
            }

            @Override
            public String getDefaultValue() {
                return null;
            }

            @Override
            public String getFallbackValue() {
                return configHost;
            }
        };
    }

    @Override
    public String getSetting(int i) {
        return "";
    }

    @Override
    public byte[] getBytes(int i) {
        return new byte[0];
    }
}
