/*
 * Declares a low-power state, a setter for the app's own low-power flag, and listeners for changes
 * to that state.
 */
package com.valdanor.pinduoduo.arch.vita.module;

public interface LowPower {
    boolean isLowPower();

    void setAppLowPower(boolean appLowPower);

    void addListener(LowPower.Listener listener);

    void removeListener(LowPower.Listener listener);

    interface Listener {
        void onLowPowerChange(boolean lowPower);
    }
}
