/*
 * Looks up debugging values stored per key as ABItem JSON. No constructor here sets enabled, so
 * the store stays the DefaultConfig placeholder until setEnabled(true) runs.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.DefaultConfig;

public class AbDebugger extends Debugger {

    @Override
    protected void onEnableChanged() {
        // Swaps in the "ab-debugger" store only while the placeholder is still present, so
        // enabling again keeps the same store and disabling never reverts it.
        if (enabled && config instanceof DefaultConfig) {
            config = (ConfigStore) RemoteConfig.getProvider().getConfigStore(
                    "ab-debugger",
                    true
            ).get();
        }
    }

    public Boolean getAbValue(String key) {
        if (config == null) {
            return null;
        }

        // Does not check enabled. An empty or missing entry returns null before any parsing.
        if (TextUtils.isEmpty(config.getString(key, null))) {
            return null;
        }

        ABItem abItem = GsonUtil2.fromJsonClass(
                config.getString(key, ""), ABItem.class
        );

        if (abItem == null) {
            return null;
        } else if (TextUtils.isEmpty(abItem.reason)) {
            return abItem.value;
        }

        return null;
    }
}
