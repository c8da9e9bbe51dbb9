/*
 * Hands the configuration system to native code once through onInit, retrying on later calls until
 * that native step succeeds.
 */
package com.valdanor.almighty.ai.config;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.core.log.Logger;

public class AlmightyConfigJni {
    private static final String TAG = "Almighty.AlmightyConfigJni";
    private static boolean initDone = false;

    /**
     * Synchronized so only one native init runs at a time; if onInit returns false or throws,
     * initDone stays false and the next call tries again.
     */
    public static synchronized void init(AlmightyConfigSystem configSystem) {
        if (!initDone) {
            try {
                initDone = onInit(configSystem);
            } catch (Throwable e) {
                Logger.warn(TAG, "init", e);
            }

            // Logs the outcome of each attempt, success or not.
            Logger.info(TAG, "inject %b", initDone);
        }
    }

    private static native boolean onInit(AlmightyConfigSystem configSystem);
}
