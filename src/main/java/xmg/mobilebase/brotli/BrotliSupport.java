/*
 * Loads the native brotli library once, when the class initializes, and records whether that
 * worked so callers can ask through isLoaded.
 */
package xmg.mobilebase.brotli;

import com.valdanor.core.log.Logger;

public class BrotliSupport {
    /**
     * Set only by the static initializer; it stays false if loading threw anything, errors
     * included.
     */
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("brotli");
            loaded = true;
            Logger.i("Brotli.BrotliLoader", "load brotli success", new Throwable());
        } catch (Throwable e) {
            loaded = false;
            Logger.e("Brotli.BrotliLoader", "load brotli failed", e);
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
