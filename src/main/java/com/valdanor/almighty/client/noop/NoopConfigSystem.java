/*
 * Config source that holds no values. Listener registration is ignored, so this class never calls
 * registered listeners, and every lookup returns the caller's default unchanged.
 */
package com.valdanor.almighty.client.noop;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.callback.ChangeListener;
import com.valdanor.almighty.config.callback.ValueListener;

public class NoopConfigSystem implements AlmightyConfigSystem {
    @Override
    public void registerListener(String key, ValueListener listener) {

    }

    @Override
    public void registerChangeListener(String key, ChangeListener listener) {
    }

    @Override
    public String getAbTestString(String key, String defaultValue) {
        // For example, getAbTestString("k", "x") returns "x" whatever the key.
        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getString(String configKey, String key, String defaultValue) {
        return defaultValue;
    }

    /**
     * Also echoes defaultValue, so passing false keeps any test path off.
     */
    @Override
    public boolean isHitTest(String key, boolean defaultValue) {
        return defaultValue;
    }
}
