package com.valdanor.station.appinit.core;

import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

/**
 * Wraps a core AB listener for the config library, forwarding each callback unchanged.
 */
public class GlobalListenerAdapter extends GlobalListener {
    public com.valdanor.core.ab.api.GlobalListener listener;

    public GlobalListenerAdapter(com.valdanor.core.ab.api.GlobalListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigReady() {
        listener.onConfigReady();
    }

    @Override
    public void onConfigUpdate() {
        listener.onConfigUpdate();
    }

    @Override
    public void onConfigError(int i, String s) {
        listener.onConfigError(i, s);
    }

    /**
     * Equality follows the wrapped listener, so two adapters around the same listener match, which
     * lets a fresh wrapper be found in a set or list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GlobalListenerAdapter)) {
            return false;
        }
        GlobalListenerAdapter adapter = (GlobalListenerAdapter) o;
        return listener.equals(adapter.listener);
    }

    @Override
    public int hashCode() {
        return NullSafeOps.safeObjectHashCode(listener);
    }
}
