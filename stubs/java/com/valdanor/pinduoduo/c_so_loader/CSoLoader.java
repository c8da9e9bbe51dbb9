package com.valdanor.pinduoduo.c_so_loader;

/**
 * Stand-in for the native in-memory .so loader (libCSoLoader, JNI). No native library can be
 * loaded here, so every call fails as an unloaded native method would.
 */
public class CSoLoader {

    public static String loadMemSo(String soName, byte[] data, int length) {
        throw new UnsatisfiedLinkError("CSoLoader native library is not available: " + soName);
    }
}
