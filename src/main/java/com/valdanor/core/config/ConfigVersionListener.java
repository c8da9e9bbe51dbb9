/*
 * Callback receiving a key and a value, registered through
 * ConfigProxy.registerConfigVersionListener.
 */
package com.valdanor.core.config;

public interface ConfigVersionListener {
    void onVersionChange(String key, String value);
}
