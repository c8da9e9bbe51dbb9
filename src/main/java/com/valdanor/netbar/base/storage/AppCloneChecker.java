/*
 * Treats the app as a cloned copy when its data directory is neither of the two standard
 * per-package paths.
 */
package com.valdanor.netbar.base.storage;

import android.app.PddActivityThread;
import android.text.TextUtils;

public class AppCloneChecker {
    /**
     * 判断是否是分身应用
     */
    public static boolean isAppClone() {
        String packageName = PddActivityThread.getApplication().getPackageName();
        String dataRoot = PddActivityThread.getApplication().getApplicationInfo().dataDir;
        // For example, package a.b with data directory /data/user/10/a.b returns true.
        return !(TextUtils.equals(dataRoot, "/data/user/0/" + packageName)
                || TextUtils.equals(dataRoot, "/data/data/" + packageName));
    }
}
