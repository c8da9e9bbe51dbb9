package com.valdanor.pinduoduo.arch.vita;

/**
 * <p>An interface of config query/listener.</p>
 *
 */
public interface IConfigCenter {
    /**
     * Get experiment value.
     *
     * @param key          experiment key.
     * @param defaultValue default value if experiment not exist.
     * @return experiment value.
     */
    String getExpValue(String key, String defaultValue);

    /**
     * Get configuration value.
     *
     * @param section      section.
     * @param key          configuration key.
     * @return configuration value.
     */
    String getConfiguration(String section, String key);

    /**
     * Experiment monitor, each time config changed will receive a callback
     *
     * @param key   experiment key
     * @param isMmap use mmap storage
     * @param listener config listener
     * @return if change listener success
     */
    boolean registerConfigListener(String key, boolean isMmap, ConfigListener listener);

    /**
     * Indicate whether configuration updated in current process.
     *
     * @return yes if updated.
     */
    boolean isConfigUpdatedCurrentProcess();

    /**
     * Indicate whether flow control or not.
     *
     * @param type         flow control type.
     * @param defaultValue default value to return.
     * @return true for go to the code branch. false don't let execute.
     */
    boolean isFlowControl(String type, boolean defaultValue);

    /**
     * Change callback registered through registerConfigListener; it receives the key and its new
     * value.
     */
    interface ConfigListener {
        void onConfigChanged(String key, String newValue);
    }
}
