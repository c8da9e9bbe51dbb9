/*
 * Adapts the defensor delegate to app services. Handled throwables go to the crash plugin, boolean
 * settings go to the startup AB helper, and string settings and change listeners go to the shared
 * Configuration.
 */
package com.valdanor.pinduoduo.config;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.DefensorDelegate;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

public class DefaultDefensorService implements DefensorDelegate {
    @Override
    public void log(int logLevel, String tag, Throwable throwable) {
        CrashPlugin.getInstance().reportAopHandled(throwable);
    }

    @Override
    public boolean getBooleanConfig(String key, boolean defValue) {
        return StartupAbHelper.getAb(key, defValue);
    }

    @Override
    public String getStringConfig(String key, String defValue) {
        return Configuration.getInstance().getConfiguration(key, defValue);
    }

    @Override
    public void registerConfigListener(String key, ConfigChangeListener listener) {
        // The lambda adapts Configuration's three-value callback to the delegate's listener.
        Configuration.getInstance()
            .registerListener(key, (k, v, l) -> notifyConfigChange(listener, k, v, l));
    }

    /**
     * The previous value is dropped, and the listener receives only the key and the current value.
     */
    private static void notifyConfigChange(ConfigChangeListener listener, String key, String prev, String current) {
        listener.onConfigStatChange(key, current);
    }
}
