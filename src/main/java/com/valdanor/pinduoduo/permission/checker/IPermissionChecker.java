/*
 * Contract for per-device permission checkers: each check returns an integer status for the given
 * context, and the two map methods return snapshots keyed by permission name for this app or for a
 * named package.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IPermissionChecker {
    /**
     * Source-retained marker on the permission-name string of
     * PermissionCheckHelper.isPermissionGranted; it declares no values and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    static @interface Permission {
    }

    int checkAutoStartup(Context context);

    int checkBackgroundStartActivity(Context context);

    int checkBringUpOtherApp(Context context);

    int checkCoarseLocation(Context context);

    int checkFineLocation(Context context);

    int checkLockScreen(Context context);

    int checkNotification(Context context);

    int checkOverlay(Context context);

    int checkResidentNotification(Context context);

    int checkRunBackground(Context context);

    int checkReadStorageStatus(Context context);

    int checkReadStorageStatusLegacy(Context context);

    Map<String, Integer> getAllPermissionStatus(Context context);

    Map<String, Integer> getPackagePermissionStatus(Context context, String packageName);
}
