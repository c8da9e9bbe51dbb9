package com.valdanor.pinduoduo.amui.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs popup steps on the main thread after the current one, so that a window shown just before
 * exists when the step runs; a step that throws is logged and does not take the screen down.
 */
public class PlaySessionConfigLoader {

    public static class AsyncTaskRunner {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        private final PopupTask task;

        private AsyncTaskRunner(PopupTask task) {
            this.task = task;
        }

        public static AsyncTaskRunner wrap(PopupTask task) {
            return new AsyncTaskRunner(task);
        }

        public void run(final String name) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.accept();
                    } catch (Exception e) {
                        Log.e(name, "popup task failed", e);
                    }
                }
            });
        }
    }
}
