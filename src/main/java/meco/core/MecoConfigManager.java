/*
 * A lazily built singleton that holds the remote SDK config, read from the "sdk_config" key of the
 * config delegate and refreshed whenever that key changes. Creating it requires InternalMeco to
 * already have a delegate; otherwise the constructor throws.
 */
package meco.core;

import android.text.TextUtils;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.config.ConfigListener;

import meco.core.fs.MecoRemoteConfig;

public final class MecoConfigManager {
    private static MecoConfigManager instance;
    private MecoRemoteConfig remoteConfig;

    private MecoConfigManager() {
        ConfigSource configLoader = InternalMeco.getInstance().getConfigDelegate();
        if(configLoader == null){
            throw new IllegalStateException("configDelegate is null");
        }
        updateConfig(configLoader);
        // The listener ignores the pushed string and re-reads the key, so the first load and every
        // update both go through updateConfig.
        configLoader.registerConfigListener("sdk_config", new ConfigListener() {
            @Override
            public void onUpdate(String s) {
                updateConfig(configLoader);
            }
        });
    }

    public static MecoConfigManager getInstance() {
        if (instance == null) {
            instance = new MecoConfigManager();
        }
        return instance;
    }

    private void updateConfig(ConfigSource configLoader) {
        String configStr = configLoader.getConfig(
                "sdk_config", "");
        MecoRemoteConfig old = remoteConfig;
        // An empty string keeps the current config; only a first load with nothing stored creates
        // an empty default object.
        if (!TextUtils.isEmpty(configStr)) {
            remoteConfig = MecoRemoteConfig.fromJson(configStr);
        } else if (remoteConfig == null) {
            remoteConfig = new MecoRemoteConfig();
        }
        // Defaults fill only a newly built object, and each zero field gets its fallback; for
        // example, build and patch become 7*24*60*60*1000 = 604800000.
        if (old != remoteConfig) {
            if (remoteConfig.getComponent() == null) {
                remoteConfig.setComponent(new MecoRemoteConfig.ComponentVersion());
            }
            if (remoteConfig.getComponent().getBuild() == 0) {
                remoteConfig.getComponent().setBuild(7 * 24 * 60 * 60 * 1000);
            }
            if (remoteConfig.getComponent().getMajor() == 0) {
                remoteConfig.getComponent().setMajor(10000);
            }
            if (remoteConfig.getComponent().getMinor() == 0) {
                remoteConfig.getComponent().setMinor(30000);
            }
            if (remoteConfig.getComponent().getPatch() == 0) {
                remoteConfig.getComponent().setPatch(7 * 24 * 60 * 60 * 1000);
            }
        }
    }

    public MecoRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }
}
