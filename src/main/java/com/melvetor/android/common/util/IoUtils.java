package com.melvetor.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.valdanor.core.log.Logger;

/**
 * File helpers; closeQuietly comes from CloseUtils. Failures are logged and reported in the
 * result, never thrown.
 */
public class IoUtils extends CloseUtils {
    private static final String TAG = "IoUtils";

    public static boolean isFileExists(File file) {
        return file != null && file.isFile();
    }

    /**
     * The whole file as UTF-8 text; null when it can't be read.
     */
    public static String readFileToString(File file) {
        if (!isFileExists(file)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.e(TAG, "readFileToString " + file, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Copies src over dst (creating dst's folder); false and no partial dst left when it fails.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (!src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "copyFile " + srcPath + " -> " + dstPath, e);
            closeQuietly(out);
            out = null;
            dst.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
