/*
 * Callbacks for app start, exit, background and foreground transitions; every method defaults to a
 * no-op.
 */
package com.melvetor.android.common.lifecycle;

public interface AppLifecycleListener {
    default void onAppStart() {
    }

    default void onEnterBackground() {
    }

    default void onAppExit() {
    }

    default void onEnterForeground() {
    }
}
