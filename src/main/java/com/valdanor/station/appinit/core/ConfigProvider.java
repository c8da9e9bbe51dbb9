/*
 * Serves media-core config lookups by forwarding them. getConfig reads RemoteConfig and
 * getConfigDefault reads Configuration, and each falls back to the given default.
 */
package com.valdanor.station.appinit.core;

import com.valdanor.core.config.Configuration;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfig;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class ConfigProvider implements ExpConfig {
    @Override
    public String getConfig(String group, String defaultValue) {
        return RemoteConfig.getInstance().getStringWithDefault(group, defaultValue);
    }

    @Override
    public String getConfigDefault(String title, String defaultValue) {
        return Configuration.getInstance().getConfiguration(title, defaultValue);
    }
}
