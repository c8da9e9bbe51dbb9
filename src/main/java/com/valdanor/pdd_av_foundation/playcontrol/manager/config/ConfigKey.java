/*
 * A named config entry that can give its key and current value and register a change listener.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager.config;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfig;

public interface ConfigKey {
    String getKey();

    String getValue();

    boolean addListener(boolean isBackToFront, ExpConfig.ExpListener expListener);
}
