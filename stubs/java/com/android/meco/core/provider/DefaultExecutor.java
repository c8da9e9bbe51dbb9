package com.android.meco.core.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the meco kernel SDK's default executor (the SDK is not served): what the kernel
 * runs its work on when the app gives it no executor - the main thread for UI tasks, one
 * background thread for the rest.
 */
public class DefaultExecutor implements MecoExecutor {
    private static final DefaultExecutor INSTANCE = new DefaultExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public static DefaultExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void submitDexOptimizeTask(Runnable runnable, String executeName) {
        worker.execute(runnable);
    }

    @Override
    public void postUiTaskDelayed(String tag, Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void scheduleOnSingleThread(Runnable runnable, String executeName, long vaildTime) {
        worker.schedule(runnable, vaildTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public void scheduleOnScheduledThread(Runnable runnable, String executeName, long vaildTime) {
        worker.schedule(runnable, vaildTime, TimeUnit.MILLISECONDS);
    }
}
