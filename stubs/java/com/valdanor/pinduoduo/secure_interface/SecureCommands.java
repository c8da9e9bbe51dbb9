package com.valdanor.pinduoduo.secure_interface;

/**
 * Stand-in for the command table of the app's native security library (JNI), which hands out the
 * shell commands its callers run by number and can't be loaded here. Its callers ask only when
 * CommonFlags.isSecureEnabled() says the library is loaded, which it never is here; a call anyway
 * fails as a missing native method does.
 * Only the members the project calls.
 */
public class SecureCommands {

    private static final SecureCommands INSTANCE = new SecureCommands();

    public static SecureCommands getInstance() {
        return INSTANCE;
    }

    public String getCommand(int index) {
        throw new UnsatisfiedLinkError("the native security library is not available (command " + index + ")");
    }
}
