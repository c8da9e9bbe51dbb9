package com.valdanor.pinduoduo.glide.config.source;

/**
 * One config entry, described by its key, its current and default values, and a description.
 */
public interface ConfigSource {
    String getKey();

    String getValue();

    String getDefaultValue();

    String getDescription();
}
