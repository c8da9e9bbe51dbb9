/*
 * A config key backed by the experiment config. getValue reads the plain config with a null
 * default, and addListener registers the listener for this key and returns whether registration
 * succeeded, ignoring isBackToFront.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager.config;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

public class RemoteConfigKey implements ConfigKey {
    String configKey;

    public RemoteConfigKey(String configKey) {
        this.configKey = configKey;
    }

    @Override
    public String getKey() {
        return this.configKey;
    }

    @Override
    public String getValue() {
        return ExpConfigShell.getInstance().getConfig(this.configKey, null);
    }

    @Override
    public boolean addListener(boolean isBackToFront, ExpConfig.ExpListener expListener) {
        return ExpConfigShell.getInstance().registerConfigListener(this.configKey, expListener);
    }
}
