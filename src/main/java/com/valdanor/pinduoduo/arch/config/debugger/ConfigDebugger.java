/*
 * Serves debug overrides for config keys from the "config-debugger" store. The constructor copies
 * the initial switch from the provider and runs onEnableChanged itself, because assigning enabled
 * directly bypasses setEnabled. getValue returns null while disabled and otherwise delegates to
 * findHtjValue, which parses the stored entry as a JSON list of FullValue.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.model.FullValue;
import com.valdanor.pinduoduo.arch.config.security.DefaultConfig;

import java.util.Iterator;
import java.util.List;

public class ConfigDebugger extends Debugger {

    public ConfigDebugger() {
        this.enabled = RemoteConfig.getProvider().getDebugSwitches().configDebuggerSwitch;
        this.name="config";
        Logger.i("PinRC.ConfigDebugger", "HtjBridge config switch is " + this.enabled);
        onEnableChanged();
    }

    private String findHtjValue(String key) {
        // An empty key, or an empty or missing raw entry, short-circuits to null before any JSON
        // parsing.
        if (TextUtils.isEmpty(key)) return null;
        final String rawData = config.getString(key, null);
        if (TextUtils.isEmpty(rawData)) {
            return null;
        }

        final List<FullValue> configValues = GsonUtil2.fromJsonType(
                rawData, new TypeToken<List<FullValue>>() {
                }.getType()
        );

        // Returns the first entry whose version limit matches the app and whose resolved value is
        // non-empty. For example, [unmatched, matched→"", matched→"x"] gives "x"; null comes back
        // when none qualify.
        if (configValues != null && NullSafeOps.safeListSize(configValues) > 0) {
            Iterator iterator = NullSafeOps.safeListIterator(configValues);
            while (iterator.hasNext()) {
                FullValue fullValue = (FullValue) iterator.next();
                if (fullValue != null && fullValue.isVersionMatched()) {
                    final String value = fullValue.resolveValue();
                    if (!TextUtils.isEmpty(value)) {
                        return value;
                    }
                }
            }
        }



        return null;
    }

    @Override
    protected void onEnableChanged() {
        // Replaces the placeholder store at most once; turning the switch off later keeps the
        // provider store in place.
        if (enabled && config instanceof DefaultConfig) {
            config = (ConfigStore) RemoteConfig.getProvider().getConfigStore(
                    "config-debugger",
                    true
            ).get();
        }
    }

    public String getValue(String key) {
        if (!this.enabled) {
            return null;
        }
        return findHtjValue(key);
    }
}
