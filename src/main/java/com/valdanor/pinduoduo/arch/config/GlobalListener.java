/*
 * Abstract base whose three callbacks do nothing by default, so subclasses override only the
 * events they need.
 */
package com.valdanor.pinduoduo.arch.config;

public abstract class GlobalListener {

    public @interface Type {
    }

    public void onConfigReady() {

    }

    public void onConfigUpdate() {

    }

    public void onConfigError(int fallbackFrom, String configType) {

    }

}
