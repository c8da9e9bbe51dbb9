/*
 * Two hooks, onStart and onStop, registered through LooperMonitor.setListener.
 */
package com.valdanor.pinduoduo.apm.looper;

public interface LifecycleCallback {
    void onStart();

    void onStop();
}
