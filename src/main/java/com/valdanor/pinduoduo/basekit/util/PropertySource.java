package com.valdanor.pinduoduo.basekit.util;

/**
 * Where OS build properties are read from.
 */
public interface PropertySource {

    /** @return the property's value, or null when it is not set */
    String getProperty(String key);
}
