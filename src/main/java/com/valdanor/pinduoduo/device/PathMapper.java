/*
 * Rewrites paths that begin with a placeholder prefix into real storage paths. Any other path is
 * returned unchanged.
 */
package com.valdanor.pinduoduo.device;

import android.text.TextUtils;

import com.valdanor.pinduoduo.storage.EnvironmentUtils;

/**
 * 存储路径的简单映射方法
 */
public class PathMapper {

    /**
     * Kept in step with placeholders: placeholders[i] becomes storageRoots[i]. Both arrays must
     * keep the same length and order.
     */
    private static final String[] storageRoots = new String[] {
            "/storage/emulated",
            "/storage/sdcard",
            "/sdcard"
    };
    private static final String[] placeholders = new String[] {
            "Pindd_path_0:",
            "Pindd_path_1:",
            "Pindd_path_2:"
    };

    public static String resolvePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        // If the external storage path comes back empty, none of the numbered placeholders in the
        // loop below can match this prefix, so the path is returned as given.
        if (path.startsWith("Pindd_path:")) {
            String realPrefix = EnvironmentUtils.getExternalStoragePath();
            if (!TextUtils.isEmpty(realPrefix)) {
                return path.replace("Pindd_path:",realPrefix);
            }
        }
        for (int i = 0, len = placeholders.length; i < len ; i++) {
            String placeholder = placeholders[i];
            if (path.startsWith(placeholder)) {
                // String.replace swaps every occurrence, not only the prefix. For example,
                // "Pindd_path_1:/DCIM/a.jpg" becomes "/storage/sdcard/DCIM/a.jpg".
                return path.replace(placeholder, storageRoots[i]);
            }
        }
        return path;
    }

}
