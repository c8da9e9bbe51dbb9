package com.valdanor.core.ab.api;

/**
 * Passed to add and remove calls; onABChanged runs when the experiments change, and does nothing
 * unless overridden.
 */
public interface AbChangeListener {

    default void onABChanged() {
    }
}
