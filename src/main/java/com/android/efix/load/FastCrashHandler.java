/*
 * Uncaught-exception handler that counts, per patch version, crashes occurring within 10 seconds
 * of the loader manager's load start, and disables that version at the fifth such crash. The count
 * is written synchronously before the crash is handed on to whichever default handler existed when
 * this one was created.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.SystemClock;

import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;

public class FastCrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured when the instance is created; a handler installed as default later is not chained.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final Context context;
    private final EfixLoaderManager loaderManager;

    public FastCrashHandler(Context context, EfixLoaderManager loaderManager) {
        this.context = context;
        this.loaderManager = loaderManager;
    }

    // A crash within 10s of the patch load counts as a fast crash; five of them disable the patch.
    private void checkFastCrash() {
        long now = SystemClock.elapsedRealtime();
        // Crashes after the 10s window leave the stored count untouched rather than resetting it.
        if (now - loaderManager.loadStartTime < 10000) {
            long currentVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
            String key = "monitor_fast_crash_count_" + currentVersion;
            int times = SpHelper.getInt2(key, 0) + 1;
            EfixLogger.errorFormat("EfixUncaught", "fast crash count: %s, key: %s.", times, key);
            if (times >= 5) {
                loaderManager.fileManager.disablePatch(currentVersion);
                EventReporter.reportNoSampleEvent("fast_crash_black_patch");
                // Resetting to 0 after disabling means a fresh series of five fast crashes is
                // needed to trigger it again.
                SpHelper.putIntSync(key, 0);
                EfixLogger.errorFormat("EfixUncaught",
                        "detect fast crash more than %s, disable patch!", times);
            } else {
                SpHelper.putIntSync(key, times);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            EfixLogger.errorFormat("EfixUncaught", "uncaughtException: %s", ex.getMessage());
            // Errors in the check are swallowed so the crash still reaches the previous handler.
            checkFastCrash();
        } catch (Throwable ignore) {
        }

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
