package com.valdanor.station.startup;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.valdanor.pinduoduo.logging.Logger2;
import com.valdanor.pinduoduo.startup.StartupComponent;
import com.valdanor.pinduoduo.startup.StartupStage;
import com.valdanor.pinduoduo.startup.StartupStageComponentConfig;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.startup.StringCallback;

/**
 * Drives the startup stages of the main process: complete when the home screen has rendered (or
 * at the complete timeout), idle when the main thread first goes idle after that (or at the idle
 * timeout), user idle at the user-idle timeout. Work waits for a stage through a listener.
 */
public class StartupIdleHelper {

    private static final String TAG = "StartupIdleHelper";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static StartupStageComponentConfig config;

    public static void start(StartupStageComponentConfig startupConfig) {
        config = startupConfig;
        Logger2.info(TAG, "start %s", startupConfig);
        if (!startupConfig.isMainProcess()) {
            return;
        }
        if (!startupConfig.isObserveHomeRender()) {
            onHomeRendered();
        }
        mainHandler.postDelayed(StartupIdleHelper::onHomeRendered, startupConfig.getStartupCompleteTimeoutMillis());
        mainHandler.postDelayed(() -> StringCallback.moveTo(StartupStage.IDLE), startupConfig.getStartupIdleTimeoutMillis());
        mainHandler.postDelayed(() -> StringCallback.moveTo(StartupStage.USER_IDLE), startupConfig.getStartupUserIdleTimeoutMillis());
    }

    /**
     * The home screen has drawn: startup is complete, and idle follows when the main thread next
     * has nothing to do.
     */
    static void onHomeRendered() {
        mainHandler.post(() -> {
            if (config == null || StartupComponent.getCurrentStage() != StartupStage.DEFAULT) {
                return;
            }
            StringCallback.moveTo(StartupStage.COMPLETE);
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    StringCallback.moveTo(StartupStage.IDLE);
                    return false;
                }
            });
        });
    }

    public static void register(StartupStageListener listener) {
        StartupComponent.registerStageListener(listener);
    }

    public static void runOnIdle(StartupStageListener listener) {
        register(listener);
    }

    public static void runOnStartupIdle(StartupStageListener listener) {
        register(listener);
    }

    public static void registerListener(StartupStageListener listener) {
        register(listener);
    }

    public static void registerIdleCallback(StartupStageListener listener) {
        register(listener);
    }

    public static void addStageListener(StartupStageListener listener) {
        register(listener);
    }
}
