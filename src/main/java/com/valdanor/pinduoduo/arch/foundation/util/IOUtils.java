package com.valdanor.pinduoduo.arch.foundation.util;

import java.io.Closeable;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Closes, ignoring null and any error on close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }
}
