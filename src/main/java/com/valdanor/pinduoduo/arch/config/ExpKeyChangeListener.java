/*
 * Callback interface with one no-argument method, onExpKeyChange, returning nothing.
 */
package com.valdanor.pinduoduo.arch.config;

public interface ExpKeyChangeListener {
    void onExpKeyChange();
}
