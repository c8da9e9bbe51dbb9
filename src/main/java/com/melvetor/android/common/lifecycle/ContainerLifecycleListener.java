/*
 * Background and foreground callbacks for container transitions, both no-ops by default.
 */
package com.melvetor.android.common.lifecycle;

public interface ContainerLifecycleListener {
    default void onBackground() {

    }

    default void onForeground() {

    }
}
