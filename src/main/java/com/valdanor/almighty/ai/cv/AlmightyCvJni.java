/*
 * Gives native code a new encoder once through onInit, retrying until that native step reports
 * success.
 */
package com.valdanor.almighty.ai.cv;

import com.valdanor.core.log.Logger;

public class AlmightyCvJni {
    private static final String TAG = "Almighty.AlmightyCvJni";
    private static boolean initDone = false;

    /**
     * Synchronized; a false result or thrown error leaves initDone false, so a later call builds a
     * new encoder and retries.
     */
    public static synchronized void init() {
        if (!initDone) {
            try {
                AlmightyCvEncoder encoder = new AlmightyCvEncoder();
                initDone = onInit(encoder);

            } catch (Throwable e) {
                Logger.warn(TAG, "init", e);
            }

            Logger.info(TAG, "inject %b", initDone);
        }
    }

    private static native boolean onInit(AlmightyCvEncoder encoder);
}
