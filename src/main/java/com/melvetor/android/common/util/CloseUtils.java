package com.melvetor.android.common.util;

import java.io.Closeable;

/**
 * Closes streams where a failure to close has nothing left to report.
 */
public class CloseUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing to do: the resource is being dropped
            }
        }
    }
}
