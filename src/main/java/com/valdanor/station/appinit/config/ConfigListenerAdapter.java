/*
 * Bridges the core ConfigChangeListener to RemoteConfig's listener type, forwarding each change
 * with its key, previous value and new value. Equality and hash follow the wrapped listener, so
 * two adapters around one listener are interchangeable. This lets ConfigurationImpl unregister by
 * building a new adapter.
 */
package com.valdanor.station.appinit.config;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class ConfigListenerAdapter implements com.valdanor.pinduoduo.arch.config.ConfigChangeListener {

    public ConfigChangeListener configChangeListener;

    public ConfigListenerAdapter(ConfigChangeListener configChangeListener) {
        this.configChangeListener = configChangeListener;
    }

    @Override
    public void onConfigChange(String key, String prev, String next) {
        configChangeListener.onConfigChanged(key, prev, next);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigListenerAdapter)) {
            return false;
        }
        ConfigListenerAdapter other = (ConfigListenerAdapter) obj;
        // Dereferences the wrapped listener directly; ConfigurationImpl rejects null listeners
        // before wrapping them.
        return configChangeListener.equals(other.configChangeListener);
    }

    @Override
    public int hashCode() {
        return NullSafeOps.safeHashCode(configChangeListener);
    }
}
