package com.valdanor.pinduoduo.apm.common;

/**
 * Native stacks of threads of this process, read by the native unwinder library
 * "papm_unwind". Where the library cannot be loaded it is not ready and gives no stacks.
 */
public class UnwindUtils {

    private static volatile Boolean ready;

    /** Whether the native unwinder is loaded. */
    public static boolean isReady() {
        if (ready == null) {
            synchronized (UnwindUtils.class) {
                if (ready == null) {
                    boolean loaded;
                    try {
                        System.loadLibrary("papm_unwind");
                        loaded = true;
                    } catch (Throwable t) {
                        Log2.warn("Papm.UnwindUtils", "load papm_unwind failed: " + t);
                        loaded = false;
                    }
                    ready = loaded;
                }
            }
        }
        return ready;
    }

    /** The native stack of the thread (by tid) of this process, "" when not ready. */
    public static String getLocalThread(int tid, String threadName) {
        if (!isReady()) {
            return "";
        }
        try {
            String stack = nativeUnwindThread(tid, threadName);
            return stack == null ? "" : stack;
        } catch (Throwable t) {
            Log2.warn("Papm.UnwindUtils", "unwind failed: " + t);
            return "";
        }
    }

    private static native String nativeUnwindThread(int tid, String threadName);
}
