package com.valdanor.pinduoduo.glide.config.source;

/**
 * One config entry, described by its key, its current and default values, and a description.
 */
public interface ConfigSource {
    String getKey();

    String getValue();

    String getDefaultValue();

    String getDescription();

    /** The key of the loader's startup config (cache sizes, threads). */
    String getKeyOne();

    String getKeyTwo();

    /** The key of the loader's optimize config (sizes, qualities, queues). */
    String getKeyThree();

    /** The key of the quality-increase config. */
    String getKeyFour();
}
