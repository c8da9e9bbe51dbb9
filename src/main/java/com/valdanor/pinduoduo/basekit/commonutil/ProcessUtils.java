package com.valdanor.pinduoduo.basekit.commonutil;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The name of the process this code runs in ("com.example" for the main process,
 * "com.example:push" for others), read once and kept. The context arguments are not needed to find
 * it; they stay for the callers that pass one.
 */
public class ProcessUtils {
    private static volatile String processName;

    public static String currentProcessName() {
        if (processName == null) {
            processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : readCmdline();
        }
        return processName;
    }

    public static String getProcessName(Context context) {
        return currentProcessName();
    }

    public static String getCurrentProcessName(Context context) {
        return currentProcessName();
    }

    /** /proc/self/cmdline holds the name followed by NUL bytes; null if it can't be read. */
    private static String readCmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int n = in.read(buffer);
            int end = 0;
            while (end < n && buffer[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buffer, 0, end) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
