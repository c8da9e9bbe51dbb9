package com.tencent.mmkv;

import android.content.SharedPreferences;

/**
 * Stand-in for Tencent MMKV (com.tencent:mmkv), a key-value store in a native library (libmmkv.so)
 * that can't be loaded here. initialize fails as it does on a device whose .so won't load, so
 * KvStoreFactory takes its SharedPreferences fallback; no instance is ever opened.
 * Only the members the project calls.
 */
public abstract class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    public static String initialize(String rootDir, LibLoader loader) {
        throw new UnsatisfiedLinkError("libmmkv.so is not available: MMKV can't be initialized in " + rootDir);
    }

    public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String relativePath, boolean lazy) {
        throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }

    public abstract long totalSize();

    public abstract String[] allKeys();

    public abstract boolean containsKey(String key);
}
