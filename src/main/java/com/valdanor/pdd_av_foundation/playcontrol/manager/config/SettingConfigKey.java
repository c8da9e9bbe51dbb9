/*
 * A config key backed by the extra config; getValue reads it with a null default.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager.config;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

public class SettingConfigKey implements ConfigKey {
    String configKey;

    public SettingConfigKey(String configKey) {
        this.configKey = configKey;
    }

    @Override
    public String getKey() {
        return this.configKey;
    }

    @Override
    public String getValue() {
        return ExpConfigShell.getInstance().getExtraConfig(this.configKey, null);
    }

    @Override
    public boolean addListener(boolean isBackToFront, ExpConfig.ExpListener expListener) {
        // Passes the key, isBackToFront and the listener to getBooleanConfig and returns its
        // boolean result, which the config manager treats as registration success.
        return ExpConfigShell.getInstance().getBooleanConfig(this.configKey, isBackToFront, expListener);
    }
}
