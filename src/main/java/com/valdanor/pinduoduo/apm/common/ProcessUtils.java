package com.valdanor.pinduoduo.apm.common;

import android.os.Build;
import android.os.Process;

/**
 * Facts about the running process that the leak and so-uuid code check.
 */
public class ProcessUtils {

    /** Whether this process runs 64-bit code. */
    public static boolean is64BitRuntime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit();
        }
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64");
    }

    /** Whether the device can run 64-bit code at all. */
    public static boolean is64Bit() {
        return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }
}
