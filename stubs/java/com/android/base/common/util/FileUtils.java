package com.android.base.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the meco kernel SDK's older file helper (the SDK is not served), the one the
 * component markers are written with: the same work as com.android.meco.base.utils.FileUtils, but
 * a file that can't be created or deleted is reported as an IOException.
 */
public class FileUtils {

    public static void createFile(File file) throws IOException {
        if (!com.android.meco.base.utils.FileUtils.createFile(file)) {
            throw new IOException("can not create " + file);
        }
    }

    public static void deleteFile(File file) throws IOException {
        if (!com.android.meco.base.utils.FileUtils.deleteFile(file)) {
            throw new IOException("can not delete " + file);
        }
    }
}
