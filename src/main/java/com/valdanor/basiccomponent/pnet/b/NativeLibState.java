package com.valdanor.basiccomponent.pnet.b;

/**
 * Holds the loaded state of the native Pnet library.
 */
public class NativeLibState {
    /**
     * Read without locking by every PnetLogic entry point; volatile makes a write from another
     * thread visible to them.
     */
    private static volatile boolean loaded = false;

    /**
     * Returns {@code true} if the native Pnet library has been loaded.
     */
    public static boolean isLoaded() {
        return loaded;
    }
}
