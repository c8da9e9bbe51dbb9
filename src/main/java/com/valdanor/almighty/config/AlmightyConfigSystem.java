/*
 * Interface for reading config strings and A/B test values, each falling back to a caller-given
 * default, and for registering value or change listeners per config key.
 */
package com.valdanor.almighty.config;

import com.valdanor.almighty.config.callback.ChangeListener;
import com.valdanor.almighty.config.callback.ValueListener;

public interface AlmightyConfigSystem {

    void registerListener(String configKey, ValueListener listener);

    void registerChangeListener(String configKey, ChangeListener changeListener);

    String getAbTestString(String abKey, String defaultValue);

    String getString(String configKey, String defaultValue);

    String getString(String configNameSpace, String configKey, String defaultValue);

    boolean isHitTest(String abKey, boolean defaultValue);
}
