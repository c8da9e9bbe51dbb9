/*
 * Builds file paths for temporary JPEG images under the normal image source directory, creating
 * that directory when it is missing.
 */
package com.valdanor.station;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.util.storage.ExternalStorage;
import com.valdanor.station.util.storage.ImageSource;

import java.io.File;

public class TempFileUtils {
    /**
     * Returns "<dir>/<timestamp>.jpg" without creating the file; two calls that read the same
     * timestamp get the same path.
     */
    public static String createImagePath() {
        String imageDir = getImageDir() + File.separator;
        ensureDirectory(imageDir);
        long realLocalTimeV2 = TimeStamp.getRealLocalTimeV2();
        StringBuilder sb = new StringBuilder();
        sb.append(imageDir);
        sb.append(realLocalTimeV2);
        sb.append(".jpg");
        String imagePath = sb.toString();
        Logger.e("ImageSearchFileUtils", "final path =" + imagePath);
        return imagePath;
    }

    /**
     * The mkdirs result is ignored, so the path is returned even if the directory could not be
     * created.
     */
    public static String getImageDir() {
        String safeGetFilePath = NullSafeOps.safeGetFilePath(ExternalStorage.getSourceDir(ImageSource.NORMAL));
        File file = new File(safeGetFilePath);
        if (!NullSafeOps.safeFileExists(file) && file.mkdirs()) {
        }
        return safeGetFilePath;
    }

    private static void ensureDirectory(String dirPath) {
        File file = new File(dirPath);
        // Logs only when this call created the directory; an existing directory or a failed mkdirs
        // returns silently.
        if (file.isDirectory() || !file.mkdirs()) {
            return;
        }
        Logger.i("ImageSearchFileUtils", "ensure the directory existence.");
    }
}
