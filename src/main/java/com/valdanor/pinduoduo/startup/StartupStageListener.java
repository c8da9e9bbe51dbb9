/*
 * Base for startup stage callbacks; every method is an empty default, so subclasses override only
 * the stages they need.
 */
package com.valdanor.pinduoduo.startup;

public abstract class StartupStageListener {
    public void onIdle(boolean firstOnIdle) {
    }

    public void onComplete(boolean firstOnComplete) {
    }

    public void onUserIdle(boolean firstOnUserIdle) {
    }
}
