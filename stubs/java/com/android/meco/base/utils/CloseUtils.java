package com.android.meco.base.utils;

import java.io.Closeable;
import java.util.zip.ZipFile;

/**
 * Stand-in for the meco kernel SDK's close helper (the SDK is not served): closes and ignores the
 * failure.
 */
public class CloseUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void closeZipFile(ZipFile zipFile) {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (Exception ignored) {
            }
        }
    }
}
