/*
 * Registers a new AlmightyStorage with native code at most once successfully; after a false result
 * or any Throwable, the error is logged and a later call tries again.
 */
package com.valdanor.almighty.ai.storage;

import com.valdanor.core.log.Logger;

public class AlmightyStorageJni {

    private static boolean initialized;

    public static synchronized void init() {
        if (!initialized) {
            try {
                initialized = onInit(new AlmightyStorage());
            } catch (Throwable e) {
                Logger.error("Almighty.AlmightyStorageJni", "init", e);
            }
            Logger.info("Almighty.AlmightyStorageJni", "inject %b", initialized);
        }
    }

    private static native boolean onInit(AlmightyStorage storage);

}
