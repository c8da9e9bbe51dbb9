/*
 * Persists one boolean flag in the Vita key-value store: setRequestFlag writes true with apply(),
 * and hasRequested reads it, defaulting to false.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager;

public class ManualPropertyUtils {
    private static final String KEY = "vita_manual_property_request_flag";

    public static void setRequestFlag() {
        VitaFileManager.get().getKvStore().putBoolean(KEY, true).apply();
    }

    public static boolean hasRequested() {
        return VitaFileManager.get().getKvStore().getBoolean(KEY, false);
    }
}
