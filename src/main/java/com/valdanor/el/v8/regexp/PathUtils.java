/*
 * Builds absolute path strings under the app's files directory, and can optionally create a named
 * subdirectory there.
 */
package com.valdanor.el.v8.regexp;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;

public class PathUtils {
    public static String getOrCreateDirectory(Context context, String dirName, boolean createIfNotExists) {
        String absolutePath = NullSafeOps.safeGetFilesDir(context) + File.separator + dirName;
        File file = new File(absolutePath);
        if (!NullSafeOps.safeFileExists(file)) {
            // With the flag set, mkdirs also creates missing parents; otherwise mkdir creates only
            // the last level. The creation result is ignored, and the path is returned either way.
            if (createIfNotExists) {
                file.mkdirs();
            } else {
                file.mkdir();
            }
        }
        return absolutePath;
    }

    /**
     * Only concatenates the parts; nothing is checked or created.
     */
    public static String buildPath(Context context, String filePath) {
        File baseDir = NullSafeOps.safeGetFilesDir(context);
        return baseDir + File.separator + filePath;
    }
}
