/*
 * Single-method interface whose implementations supply the ConfigSource holding their
 * configuration keys.
 */
package com.valdanor.pinduoduo.glide.config.provider;

import com.valdanor.pinduoduo.glide.config.source.ConfigSource;

public interface ConfigProvider {
    /**
     * 给出实例的配置
     *
     * @return configSource
     */
    ConfigSource getConfigSource();

}
