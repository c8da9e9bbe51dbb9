/*
 * Keeps a set of forbidden component names, read from the config center as a JSON string array.
 * The set is reloaded whenever that config key changes, and each membership query uses the latest
 * set.
 */
package com.valdanor.pinduoduo.arch.vita.forbid;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;

import java.util.HashSet;
import java.util.Set;

public class ForbidModeImpl implements ForbidFilter {

    /**
     * Replaced as a whole on each successful reload rather than changed in place.
     */
    private Set<String> forbidComponents = new HashSet<>();

    public ForbidModeImpl() {
        loadConfig();
        VitaContext.getConfigCenter().registerConfigListener("component.forbid_mode_components", false, this::onConfigChanged);
    }


    private void loadConfig() {
        // Falls back to an empty JSON array when the key has no value.
        String config = VitaContext.getConfigCenter().getConfiguration("component.forbid_mode_components", "[]");
        Logger.i("Vita.VitaForbidModeImpl", "forbid mode components config: %s", config);
        Set<String> loaded = GsonUtil2.fromJsonType(config, new TypeToken<Set<String>>() {
        }.getType());
        // A null parse result keeps the previous set, so a malformed update leaves the last good
        // list in force.
        if (loaded != null) {
            forbidComponents = loaded;
            Logger.i("Vita.VitaForbidModeImpl", "load forbid mode components: %s", forbidComponents);
        }
    }


    /**
     * Both listener arguments are ignored; any change triggers a full re-read of the key.
     */
    private void onConfigChanged(String s, String k) {
        loadConfig();
    }

    @Override
    public boolean isForbidden(String compName) {
        return forbidComponents.contains(compName);
    }
}
