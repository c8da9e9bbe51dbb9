/*
 * Contract for a boolean test of a key against a default value.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

public interface StringMatcher {
    boolean matches(String key, String defaultValue);
}
