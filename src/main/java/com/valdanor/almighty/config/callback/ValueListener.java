/*
 * Receives a config value together with its namespace and key.
 */
package com.valdanor.almighty.config.callback;

public interface ValueListener {
    void onValue(String configNamespace, String configKey, String value);
}
