package com.bumptech.glide.fork;

/**
 * Stand-in for the environment flags of the modified Glide 3 build the app was made with (shrunk
 * to {@code i_2}), which that build's tests set. Both are off, as in a normal run.
 * Only the members the project calls.
 */
public final class GlideEnvironment {

    /** c: use the built-in image hosts instead of loading their remote config. */
    public static boolean useBuiltInDefaults;

    private static boolean connectivityRegistrationSkipped;

    private GlideEnvironment() {
    }

    /** e: connectivity listeners are not registered. */
    public static boolean isConnectivityRegistrationSkipped() {
        return connectivityRegistrationSkipped;
    }
}
