package com.melvetor.android.common;

import android.os.Build;

/**
 * Platform switches the toast code checks.
 */
public class AB {

    /**
     * Android 12 (S) or later, where custom toast views from the app are no longer shown, so the
     * app draws its own toast in the activity window.
     */
    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
