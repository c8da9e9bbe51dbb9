package com.valdanor.pinduoduo.safemode;

import android.content.Context;

import java.io.File;

/**
 * Deletes what the safe mode fix clears: the caches, or all of the app's data but the safe mode
 * state itself.
 */
public class SafeModeCleaner {

    public static void cleanCache(Context context) {
        if (context == null) {
            return;
        }
        deleteChildren(context.getCacheDir(), null);
        deleteChildren(context.getExternalCacheDir(), null);
        deleteChildren(context.getCodeCacheDir(), null);
    }

    public static void cleanUserData(Context context) {
        if (context == null) {
            return;
        }
        cleanCache(context);
        File dataDir = context.getFilesDir() == null ? null : context.getFilesDir().getParentFile();
        deleteChildren(context.getFilesDir(), null);
        if (dataDir != null) {
            deleteChildren(new File(dataDir, "databases"), null);
            deleteChildren(new File(dataDir, "shared_prefs"), SafeModeManager.PREFS_NAME + ".xml");
        }
    }

    private static void deleteChildren(File dir, String keep) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (keep != null && keep.equals(child.getName())) {
                continue;
            }
            if (child.isDirectory()) {
                deleteChildren(child, null);
            }
            child.delete();
        }
    }
}
