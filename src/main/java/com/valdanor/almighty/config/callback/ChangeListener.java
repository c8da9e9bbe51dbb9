package com.valdanor.almighty.config.callback;

/**
 * Notified when a registered config key changes.
 */
public interface ChangeListener {

    /**
     * Config change listener callback.
     * @param configKey Config key.
     */
    void onChange(String configKey, boolean ifAffectCache);
}
