package com.android.meco.core.config;

/**
 * Stand-in for the meco kernel SDK's config interface (the SDK is not served): the kernel reads
 * its remote config, experiments and flow control through the app's implementation
 * (MecoConfigSource).
 */
public interface ConfigSource {
    String getConfig(String configKey, String defaultValue);

    void registerConfigListener(String configKey, ConfigListener listener);

    boolean isFlowControl(String abKey, boolean defaultValue);

    String getExpValue(String configKey, String defaultValue);

    boolean getExpBoolean(String configKey, boolean defaultValue);

    void reportHandledException(Throwable throwable);
}
