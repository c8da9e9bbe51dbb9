package com.valdanor.pinduoduo.arch.vita.clean;

/**
 * Exposes a readiness flag plus a callback slot; Callback declares no methods here.
 */
public interface ReadyGate {
    boolean isReady();

    void setCallback(Callback callback);

    interface Callback {
    }
}
