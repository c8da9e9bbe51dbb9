/*
 * Callback receiving a key and a value, registered through ConfigProxy.registerConfigStatListener.
 */
package com.valdanor.core.config;

public interface ConfigStatListener {
    void onConfigStatChange(String key, String value);
}
