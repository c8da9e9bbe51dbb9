package com.android.meco.core.provider;

/**
 * Stand-in for the meco kernel SDK's executor interface (the SDK is not served): the app's thread
 * pools the kernel posts its work to.
 */
public interface MecoExecutor {
    void submitDexOptimizeTask(Runnable runnable, String executeName);

    void postUiTaskDelayed(String tag, Runnable runnable, long delayMillis);

    void scheduleOnSingleThread(Runnable runnable, String executeName, long vaildTime);

    void scheduleOnScheduledThread(Runnable runnable, String executeName, long vaildTime);
}
