/*
 * Contract that Configuration both implements and forwards to. It offers a configuration lookup
 * with a caller default, init and update checks, and register/unregister pairs: tag-keyed change
 * listeners, including static forms with a strong flag, plus stat and version listeners.
 */
package com.valdanor.core.config;

public interface ConfigProxy {
    String getConfiguration(String key, String defaultValue);

    boolean hasInit();

    boolean isUpdatedCurrentProcess();

    void registerConfigStatListener(ConfigStatListener configStatListener);

    void registerConfigVersionListener(ConfigVersionListener configVersionListener);

    boolean registerListener(String tag, ConfigChangeListener listener);

    boolean staticRegisterListener(String tag, boolean strong, ConfigChangeListener listener);

    boolean staticUnregisterListener(String tag, ConfigChangeListener listener);

    void unRegisterConfigStatListener(ConfigStatListener configStatListener);

    void unRegisterConfigVersionListener(ConfigVersionListener configVersionListener);

    boolean unregisterListener(String tag, ConfigChangeListener listener);
}
