package com.valdanor.pinduoduo.safemode;

import com.valdanor.core.log.Logger;

/**
 * Records what the user does on the safe mode page.
 */
public class SafeModeReporter {
    private static final String TAG = "PDD.SafeModeReporter";

    public static void reportStartMode(String mode) {
        Logger.i(TAG, "safe mode started: " + mode);
    }

    public static void reportStartFix(String mode) {
        Logger.i(TAG, "fix started: " + mode);
    }

    public static void reportBadNetwork() {
        Logger.i(TAG, "fix not started: no network");
    }

    public static void reportFinishAndExit() {
        Logger.i(TAG, "fix finished, leaving safe mode");
    }

    public static void reportDownloadApkFailedAndExit() {
        Logger.i(TAG, "fix ignored, leaving safe mode");
    }
}
