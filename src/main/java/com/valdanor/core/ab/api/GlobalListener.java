/*
 * Base class with empty update, finish and event hooks, so subclasses override only the ones they
 * need.
 */
package com.valdanor.core.ab.api;

public abstract class GlobalListener {

    public @interface Type {
    }

    public void onUpdate() {}

    public void onFinish() {}

    public void onEvent(int type, String key) {}
}
