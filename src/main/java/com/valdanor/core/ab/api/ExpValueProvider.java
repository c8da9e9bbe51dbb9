/*
 * Lookup that returns a string value for a key, given a caller-supplied default.
 */
package com.valdanor.core.ab.api;

public interface ExpValueProvider {

    String getValue(String key, String defaultValue);
}
