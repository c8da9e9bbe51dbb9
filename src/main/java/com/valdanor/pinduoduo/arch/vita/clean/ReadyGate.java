package com.valdanor.pinduoduo.arch.vita.clean;

/**
 * Exposes a readiness flag plus a callback slot that hears when the flag changes.
 */
public interface ReadyGate {
    boolean isReady();

    void setCallback(Callback callback);

    interface Callback {
        void onReadyChanged(boolean ready);
    }
}
