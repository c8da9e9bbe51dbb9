package com.valdanor.station.uikit.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public final class UiThreadHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UiThreadHelper() {
    }

    /** Queues the task on the main thread, even when already on it. */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /** Runs the task now when on the main thread, else queues it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    public static void runOnUi(Runnable task) {
        runOnUiThread(task);
    }
}
