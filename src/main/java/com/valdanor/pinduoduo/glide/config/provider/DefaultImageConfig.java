package com.valdanor.pinduoduo.glide.config.provider;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.glide.config.source.ConfigSource;

/**
 * The image loader's config keys when no business registers its own provider. The source stands
 * for the startup config entry, the first of its keys.
 */
public class DefaultImageConfig implements ConfigProvider {

    private static final String KEY_STARTUP = "image.startup_config";
    private static final String KEY_DOMAIN = "image.domain_config";
    private static final String KEY_OPTIMIZE = "image.glide_optimize_config";
    private static final String KEY_QUALITY_INCREASE = "image.quality_increase_config";

    private final ConfigSource source = new ConfigSource() {
        @Override
        public String getKey() {
            return KEY_STARTUP;
        }

        @Override
        public String getValue() {
            return Configuration.getInstance().getConfiguration(KEY_STARTUP, getDefaultValue());
        }

        @Override
        public String getDefaultValue() {
            return "";
        }

        @Override
        public String getDescription() {
            return "image loader startup config";
        }

        @Override
        public String getKeyOne() {
            return KEY_STARTUP;
        }

        @Override
        public String getKeyTwo() {
            return KEY_DOMAIN;
        }

        @Override
        public String getKeyThree() {
            return KEY_OPTIMIZE;
        }

        @Override
        public String getKeyFour() {
            return KEY_QUALITY_INCREASE;
        }
    };

    @Override
    public ConfigSource getConfigSource() {
        return source;
    }
}
