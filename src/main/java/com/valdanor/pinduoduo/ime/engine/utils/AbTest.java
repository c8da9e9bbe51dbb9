package com.valdanor.pinduoduo.ime.engine.utils;

import com.valdanor.core.ab.AbManager;

/**
 * Static entry point for gray flags; each call queries the shared manager, with no local caching.
 */
public class AbTest {
    public static boolean getGrayValue(String key, boolean defaultVal) {
        return AbManager.getInstance().getGrayValue(key, defaultVal);
    }
}
