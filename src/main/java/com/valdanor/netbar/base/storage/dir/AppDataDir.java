/*
 * Returns the app's data directory path, cached after the first non-empty result. From API 24 it
 * uses getDataDir, and before that the parent of the files directory.
 */
package com.valdanor.netbar.base.storage.dir;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

/**
 * Desc: data目录：包含/data/data路径
 */
public class AppDataDir {

    private static String cachedDataDir;

    public static String getDataDir2() {
        if (TextUtils.isEmpty(cachedDataDir)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cachedDataDir = PddActivityThread.getApplication().getDataDir().getAbsolutePath();
            } else {
                cachedDataDir = PddActivityThread.getApplication().getFilesDir().getParent();
            }
        }
        return cachedDataDir;
    }

}
