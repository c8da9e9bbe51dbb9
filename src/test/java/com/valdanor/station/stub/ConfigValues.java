package com.valdanor.station.stub;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Remote config values for tests, put in the app's own config store as a verified download puts them. */
public final class ConfigValues {

    private ConfigValues() {
    }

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
}
