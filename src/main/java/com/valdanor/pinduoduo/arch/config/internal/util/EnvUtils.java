package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

/**
 * Debug and test switches of the config module.
 */
public class EnvUtils {

    public static boolean isDebugEnabled() {
        return RemoteConfig.getProvider().isDebug();
    }

    /**
     * True when the app runs against the test environment.
     */
    public static boolean isTestEnabled() {
        return !Foundation.getInstance().getEnvironment().isProd();
    }
}
