/*
 * Single-method callback interface whose execute takes no arguments and returns nothing.
 */
package com.valdanor.pinduoduo.arch.config;

public interface SimpleCallback {
    void execute();
}
