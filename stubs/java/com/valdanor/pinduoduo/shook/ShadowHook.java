package com.valdanor.pinduoduo.shook;

/**
 * Stand-in for the ShadowHook inline-hook library (native code, libshadowhook.so). Only the
 * members the app calls: the library is loaded through the caller's loader, and since the native
 * part is not here, init reports failure with ShadowHook's error codes.
 */
public class ShadowHook {
    /** ShadowHook's code for a library that could not be loaded. */
    public static final int ERRNO_LOAD_LIBRARY_EXCEPTION = 100;
    /** ShadowHook's code for a native init that failed. */
    public static final int ERRNO_INIT_EXCEPTION = 101;

    public enum Mode {
        SHARED,
        UNIQUE
    }

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    public static class Config {
        LibLoader libLoader;
        Mode mode = Mode.SHARED;
    }

    public static class ConfigBuilder {
        private final Config config = new Config();

        public ConfigBuilder setLibLoader(LibLoader libLoader) {
            config.libLoader = libLoader;
            return this;
        }

        public ConfigBuilder setMode(Mode mode) {
            config.mode = mode;
            return this;
        }

        public Config build() {
            return config;
        }
    }

    public static int init(Config config) {
        try {
            if (config.libLoader != null) {
                config.libLoader.loadLibrary("shadowhook");
            } else {
                System.loadLibrary("shadowhook");
            }
        } catch (Throwable t) {
            return ERRNO_LOAD_LIBRARY_EXCEPTION;
        }
        return ERRNO_INIT_EXCEPTION;
    }
}
