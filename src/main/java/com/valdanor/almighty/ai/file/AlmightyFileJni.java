/*
 * Passes the file system to native code once through onInit and retries on later calls until the
 * native step succeeds.
 */
package com.valdanor.almighty.ai.file;

import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.core.log.Logger;

public class AlmightyFileJni {
    private static final String TAG = "Almighty.AlmightyFileJni";
    private static boolean initDone = false;

    /**
     * Synchronized so init attempts cannot overlap; a thrown error is logged and leaves initDone
     * false for a retry.
     */
    public static synchronized void init(AlmightyFileSystem fileSystem) {
        if (!initDone) {
            try {
                initDone = onInit(fileSystem);
            } catch (Throwable e) {
                Logger.warn(TAG, "init", e);
            }

            Logger.info(TAG, "inject %b", initDone);
        }
    }

    private static native boolean onInit(AlmightyFileSystem fileSystem);
}
