/*
 * Lazily works out and caches the Almighty storage directory path, reading the Context from
 * ContextHolder on the first call. The cached path always ends with the file separator, so callers
 * can append file names directly. An empty cached value triggers the lookup again.
 */
package com.valdanor.almighty.path;

import android.content.Context;

import com.valdanor.almighty.context.ContextHolder;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;

public class PathProvider {
    private static String dirPath;

    public static synchronized String getDirPath() {
        if (StringUtils.isEmpty(dirPath)) {
            Context context = ContextHolder.getContext();
            File filesDir = Storage.getFilesDir(context, StorageScope.ALMIGHTY);
            String path = filesDir.getAbsolutePath();
            // Adds the trailing separator when it is missing, so "a/b" becomes "a/b/".
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            dirPath = path;
        }
        return dirPath;
    }
}
