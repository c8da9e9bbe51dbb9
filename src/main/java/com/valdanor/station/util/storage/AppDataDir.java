/*
 * Returns the app's private data directory path, computed once and cached in cachedDataDir; API 24
 * and above ask the Application for getDataDir, and older versions use the parent of the files
 * directory.
 */
package com.valdanor.station.util.storage;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

/**
 * App私有的文件存储路径
 */
public class AppDataDir {

    private static String cachedDataDir;

    public static String getDataDir3() {
        if (TextUtils.isEmpty(cachedDataDir)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppDataDir.cachedDataDir = PddActivityThread.getApplication().getDataDir().getAbsolutePath();
            } else {
                // filesDir的上一级即为数据目录
                AppDataDir.cachedDataDir = PddActivityThread.getApplication().getFilesDir().getParent();
            }
        }

        return cachedDataDir;
    }
}
