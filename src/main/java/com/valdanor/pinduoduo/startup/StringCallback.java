package com.valdanor.pinduoduo.startup;

import android.os.SystemClock;

import com.melvetor.android.common.build.ProcessInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the startup stage listeners and moves the stage forward: complete, then idle, then user
 * idle. A listener hears of each stage once: when it is reached (with true) or, for a stage reached
 * before it registered, at registration (with false).
 */
public class StringCallback {

    public interface Listener {
        void onIdle(boolean isListenering);

        void onComplete(boolean isListenering);

        void onUserIdle(boolean isListenering);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized void registerListener(Listener listener) {
        StartupStage stage = StartupComponent.currentStage;
        if (stage.ordinal() >= StartupStage.COMPLETE.ordinal()) {
            listener.onComplete(false);
        }
        if (stage.ordinal() >= StartupStage.IDLE.ordinal()) {
            listener.onIdle(false);
        }
        if (stage.ordinal() >= StartupStage.USER_IDLE.ordinal()) {
            listener.onUserIdle(false);
            return;
        }
        listeners.add(listener);
    }

    /**
     * Moves to the given stage, passing through any stage skipped on the way; a stage already
     * reached is not told again.
     */
    public static void moveTo(StartupStage target) {
        while (true) {
            StartupStage next;
            Listener[] snapshot;
            synchronized (StringCallback.class) {
                StartupStage current = StartupComponent.currentStage;
                if (current.ordinal() >= target.ordinal()) {
                    return;
                }
                next = StartupStage.values()[current.ordinal() + 1];
                StartupComponent.currentStage = next;
                snapshot = listeners.toArray(new Listener[0]);
            }
            long now = SystemClock.elapsedRealtime();
            if (next == StartupStage.COMPLETE) {
                ProcessInfo.stage1ElapsedTs = now;
            } else if (next == StartupStage.IDLE) {
                ProcessInfo.stage2ElapsedTs = now;
            } else if (next == StartupStage.USER_IDLE) {
                ProcessInfo.stage3ElapsedTs = now;
            }
            for (Listener listener : snapshot) {
                if (next == StartupStage.COMPLETE) {
                    listener.onComplete(true);
                } else if (next == StartupStage.IDLE) {
                    listener.onIdle(true);
                } else {
                    listener.onUserIdle(true);
                }
            }
            if (next == StartupStage.USER_IDLE) {
                listeners.clear();
            }
        }
    }
}
