package com.valdanor.pinduoduo.defensor;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.DefensorDelegate;

/**
 * The host side of the crash defensor (CrashDefensorHandler creates it by class): switches come
 * from the A/B experiments, string settings and their changes from the remote configuration, and
 * each defended crash is logged.
 */
public class DefaultDefensorService implements DefensorDelegate {
    private static final String TAG = "Aop.DefaultDefensorService";

    @Override
    public String getStringConfig(String stringKey, String defaultString) {
        return Configuration.getInstance().getConfiguration(stringKey, defaultString);
    }

    @Override
    public boolean getBooleanConfig(String boolKey, boolean defaultBool) {
        return AbTest.isTrue(boolKey, defaultBool);
    }

    @Override
    public void registerConfigListener(String confKey, ConfigChangeListener configChangeListener) {
        Configuration.getInstance().registerListener(confKey, (group, key, value) -> configChangeListener.onConfigStatChange(key, value));
    }

    @Override
    public void log(int type, String tag, Throwable throwable) {
        Logger.e(TAG, "defended crash type " + type + ": " + tag, throwable);
    }
}
