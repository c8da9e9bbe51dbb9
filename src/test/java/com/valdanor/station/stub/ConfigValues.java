package com.valdanor.station.stub;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigProxy;
import com.valdanor.core.config.ConfigStatListener;
import com.valdanor.core.config.ConfigVersionListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote config as the config centre hands it over, for tests: the values a test puts in VALUES,
 * each other key its default. Installed with {@code Configuration.getInstance().init(ConfigValues.class)}.
 */
public class ConfigValues implements ConfigProxy {
    public static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    @Override
    public String getConfiguration(String key, String defaultValue) {
        String value = VALUES.get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean hasInit() {
        return true;
    }

    @Override
    public boolean isUpdatedCurrentProcess() {
        return true;
    }

    @Override
    public void registerConfigStatListener(ConfigStatListener l) {
    }

    @Override
    public void registerConfigVersionListener(ConfigVersionListener l) {
    }

    @Override
    public boolean registerListener(String tag, ConfigChangeListener l) {
        return true;
    }

    @Override
    public boolean staticRegisterListener(String tag, boolean strong, ConfigChangeListener l) {
        return true;
    }

    @Override
    public boolean staticUnregisterListener(String tag, ConfigChangeListener l) {
        return true;
    }

    @Override
    public void unRegisterConfigStatListener(ConfigStatListener l) {
    }

    @Override
    public void unRegisterConfigVersionListener(ConfigVersionListener l) {
    }

    @Override
    public boolean unregisterListener(String tag, ConfigChangeListener l) {
        return true;
    }
}
