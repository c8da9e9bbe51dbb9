/*
 * Guards calls to the AB-test and Configuration services: a null or empty key returns the caller's
 * default without querying them. A listener is registered only when both the key and the listener
 * are present; otherwise the call does nothing.
 */
package com.valdanor.pinduoduo.glide.config;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;

public class ConfigUtils {

    public static boolean isFlowControlOn(String key, boolean defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return AbTest.instance().isFlowControl(key, defaultValue);
    }

    public static String getConfiguration2(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return Configuration.getInstance().getConfiguration(key, defaultValue);
    }

    public static void registerConfigListener(String key, ConfigChangeListener configChangeListener) {
        if (TextUtils.isEmpty(key) || configChangeListener == null) {
            return;
        }
        Configuration.getInstance().registerListener(key, configChangeListener);
    }

}
