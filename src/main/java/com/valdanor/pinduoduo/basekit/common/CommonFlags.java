package com.valdanor.pinduoduo.basekit.common;

import com.valdanor.pinduoduo.secure.SecureNative;

/**
 * Switches shared by the base kit.
 */
public class CommonFlags {

    /**
     * True when the native security library is loaded, so its command table
     * (secure_interface.SecureCommands) can be used instead of the plain commands.
     */
    public static boolean isSecureEnabled() {
        return SecureNative.isLibraryLoaded();
    }
}
