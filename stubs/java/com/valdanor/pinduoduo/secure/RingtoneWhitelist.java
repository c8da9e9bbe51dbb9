package com.valdanor.pinduoduo.secure;

import com.valdanor.pinduoduo.secure.common.InfoLogger;

/**
 * Stand-in for the Java side of the app's native security SDK: registers the ringtone whitelist
 * with the SDK's native hooks. The native library can't be loaded here, so registering hooks
 * nothing; a second call is ignored as the SDK's is.
 * Only the members the project calls.
 */
public class RingtoneWhitelist {

    private static boolean registered;

    public static synchronized void registerRingtoneWhitelist() {
        if (registered) {
            return;
        }
        registered = true;
        InfoLogger.logInfo("Secure.RingtoneWhitelist", "registered; native security library loaded: "
                + SecureNative.isLibraryLoaded());
    }
}
