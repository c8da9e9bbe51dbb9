/*
 * No-argument callback registered with IAbTest under a tag for experiment-key changes.
 */
package com.valdanor.core.ab.api;

public interface ExpKeyChangeListener {

    void onExpKeyChange();
}
