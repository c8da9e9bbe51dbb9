/*
 * Exposes the current startup stage and lets callers subscribe to stage callbacks through
 * StringCallback.
 */
package com.valdanor.pinduoduo.startup;

import com.valdanor.pinduoduo.logging.Logger2;

public class StartupComponent {

    /**
     * Package-private, so other classes in this package can move it on from DEFAULT.
     */
    static StartupStage currentStage = StartupStage.DEFAULT;

    public static StartupStage getCurrentStage() {
        return currentStage;
    }

    /**
     * Wraps the listener so that each StringCallback event forwards its flag unchanged; a null
     * listener fails at getClass before anything is registered.
     */
    public static void registerStageListener(final StartupStageListener listener) {
        Logger2.info("StartupComponent.Stage", "注册监听启动STAGE状态[%s]", listener.getClass().getName());
        StringCallback.registerListener(new StringCallback.Listener() {
            @Override
            public void onIdle(boolean isListenering) {
                listener.onIdle(isListenering);
            }

            @Override
            public void onComplete(boolean isListenering) {
                listener.onComplete(isListenering);
            }

            @Override
            public void onUserIdle(boolean isListenering) {
                listener.onUserIdle(isListenering);
            }
        });
    }
}
