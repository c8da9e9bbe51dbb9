/*
 * Resolves the external storage directory through SensitiveApiGuard and caches its path after the
 * first success. When SensitiveApi disallows access and the intercept switch is on, it returns the
 * cached path instead if a second switch permits. Otherwise the access is reported and still
 * performed.
 */
package com.valdanor.pinduoduo.storage;

import android.os.Environment;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.monitor.SensitiveApiMonitorUtils;
import com.valdanor.pinduoduo.sensitive.SensitiveApi;

import java.io.File;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class EnvironmentUtils {
    private static String cachedExternalPath;

    public static String getExternalStoragePath() {
        // Once a path is cached it is returned here directly, without the interception check that
        // getExternalStorageDirectory applies.
        if (cachedExternalPath != null) {
            return cachedExternalPath;
        }
        File file = getExternalStorageDirectory();
        return file != null ? file.getAbsolutePath() : null;
    }

    public static File getExternalStorageDirectory() {
        if (shouldInterceptBackgroundAccess()) {
            Logger.i("SAPDD.EnvironmentUtils", "getExternalStorageDirectory in background, try intercept");
            // The cache can serve this call only after an earlier call succeeded; on a first call
            // nothing is cached, so the access is reported and falls through to the guarded
            // lookup.
            if (cachedExternalPath != null && SensitiveApi.checkAllowed("ab_app_sa_return_from_path_6610", true)) {
                return new File(cachedExternalPath);
            }
            SensitiveApiMonitorUtils.report("getExternalStorageDirectory",
                    "access externalStorage in background");
        }
        try {
            File file = SensitiveApiGuard.getExternalStorageDirectory();
            // Only the first successful path is kept. A null file makes getAbsolutePath throw, and
            // the catch below turns that into a null return.
            if (cachedExternalPath == null) {
                cachedExternalPath = file.getAbsolutePath();
            }
            return file;
        } catch (Throwable e) {
            Logger.e("SAPDD.EnvironmentUtils", "[getExternalStorageDirectory] error!", e);
            return null;
        }
    }

    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    private static boolean shouldInterceptBackgroundAccess() {
        return !SensitiveApi.isAllowed()
                && SensitiveApi.checkAllowed("ab_app_sa_intercept_background_external_storage_access_6610", true);
    }
}
