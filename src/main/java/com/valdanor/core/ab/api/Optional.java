package com.valdanor.core.ab.api;

/**
 * Reads an experiment value by key, falling back to the given default.
 */
public interface Optional {

    String getExpValue(String key, String defValue);
}
