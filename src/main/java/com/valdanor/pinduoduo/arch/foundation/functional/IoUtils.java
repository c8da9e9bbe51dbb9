package com.valdanor.pinduoduo.arch.foundation.functional;

import com.valdanor.pinduoduo.arch.foundation.util.IOUtils;

import java.io.Closeable;

public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Closes, ignoring null and any error on close.
     */
    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /**
     * Same as closeQuietly; for use in finally blocks.
     */
    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }
}
