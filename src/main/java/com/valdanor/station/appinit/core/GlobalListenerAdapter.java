package com.valdanor.station.appinit.core;

import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

/**
 * Wraps a core AB listener for the config library: ready goes to onFinish, update to onUpdate and
 * an error to onEvent with its code and config type.
 */
public class GlobalListenerAdapter extends GlobalListener {
    public com.valdanor.core.ab.api.GlobalListener listener;

    public GlobalListenerAdapter(com.valdanor.core.ab.api.GlobalListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigReady() {
        listener.onFinish();
    }

    @Override
    public void onConfigUpdate() {
        listener.onUpdate();
    }

    @Override
    public void onConfigError(int fallbackFrom, String configType) {
        listener.onEvent(fallbackFrom, configType);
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
