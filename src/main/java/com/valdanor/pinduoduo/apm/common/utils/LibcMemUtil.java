/*
 * Declares a native method that returns libc heap statistics as a LibcMemEntry, whose int fields
 * mirror the mallinfo counters of the same names; the constructor is private.
 */
package com.valdanor.pinduoduo.apm.common.utils;

public class LibcMemUtil {

    private boolean libcMemAvailable = false;

    private boolean libcMemLoaded = false;

    private LibcMemCallback callback = new LibcMemCallback() {

    };


    private LibcMemUtil() {
    }

    private native LibcMemEntry getLibcMem();

    public static class LibcMemEntry {
        public int uordblks;
        public int fordblks;
        public int usmblks;
        public int hblkhd;
    }

    public interface LibcMemCallback {

    }
}
