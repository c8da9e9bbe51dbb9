package com.valdanor.station.stub;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigProxy;
import com.valdanor.core.config.ConfigStatListener;
import com.valdanor.core.config.ConfigVersionListener;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote config as the config centre hands it over, for tests: the values a test puts in VALUES,
 * each other key its default. Installed with {@code Configuration.getInstance().init(ConfigValues.class)}.
 */
public class ConfigValues implements ConfigProxy {
    public static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    /**
     * Stores a value in the app's own remote config (what the start's Configuration reads), as the
     * config fetcher stores a verified download, and tells the config's listeners.
     */
    public static void publish(String key, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("d", value);
        JsonObject configs = new JsonObject();
        configs.add(key, entry);
        JsonObject data = new JsonObject();
        data.add("configs", configs);
        RemoteConfig.getInstance();
        ConfigFacade.getInstance().setForceUpdate(true);
        Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(data.toString().getBytes(StandardCharsets.UTF_8));
        ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());
    }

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
