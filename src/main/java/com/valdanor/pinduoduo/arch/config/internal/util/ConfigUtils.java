package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;

/**
 * Switches of the config module as the host sets them.
 */
public class ConfigUtils {

    /**
     * Whether the host enables remote config (RemoteConfigProvider.isEnabled).
     */
    public static boolean isEnabled() {
        return RemoteConfig.getProvider().isEnabled();
    }
}
