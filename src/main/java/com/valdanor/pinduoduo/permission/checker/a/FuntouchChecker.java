/*
 * Checks the overlay (floating window) and lock-screen permissions by querying system content
 * providers, and uses platform APIs from Android P on. detectProviderMode looks once per instance
 * for the provider authority of com.vivo.permissionmanager or com.iqoo.secure and caches the
 * result in providerMode. The overlay and lock-screen checks pick a URI and column from that mode
 * and pass them to queryProviderState, which turns the first matching row into 1, 2 or 3.
 * Auto-start, bringing up other apps, background start and related start are fixed at 3, resident
 * notification at 1.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

/**
 * Funtouch permission checking via content resolver.
 */
public class FuntouchChecker extends BasePermissionChecker {

    /**
     * Table for mode 2; it is also tried first when no provider was detected.
     */
    private static final String FLOAT_WINDOW_URI_V17 = "content://com.vivo.permissionmanager.provider.permission/float_window_apps";

    /**
     * Table for mode 1, whose permission column is spelled currentlmode.
     */
    private static final String FLOAT_WINDOW_URI_V9 = "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp";

    /**
     * Lock-screen table; queried from Android P on, and below P only in mode 2.
     */
    private static final String LOCKED_SCREEN_ACTION_URI = "content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action";

    // -1 = not detected yet, 0 = none, 1 = iqoo secure provider, 2 = vivo permission manager provider
    private int providerMode = -1;

    /**
     * Returns 1 when the first row's columnName equals enabledValue, 2 when it differs, and 3 when
     * the cursor is null, has no rows or the query throws. Only the first row is read, so
     * duplicate rows for a package are ignored. Example: currentmode 0 with enabledValue 0 gives
     * 1, and currentmode 1 gives 2.
     */
    private int queryProviderState(Context context, String uriString, String selection, String[] selectionArgs, String columnName, int enabledValue) {
        Uri uri = Uri.parse(uriString);
        // try-with-resources closes the cursor on every path, including the early returns.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndex gives -1 for a missing column; any exception from reading it
                    // is caught below and leads to 3.
                    int columnIndex = cursor.getColumnIndex(columnName);
                    int currentMode = cursor.getInt(columnIndex);
                    if (currentMode == enabledValue)
                        return 1;
                    else
                        return 2;
                }
            }
        } catch (Exception e) {
            Logger.e("PermissionChecker", "FuntouchPermissionChecker.checkByContentResolver: " + NullSafeOps.safeExceptionMessage(e), e);
        }
        // Reached when the cursor is null or empty, or after a logged exception.
        return 3;
    }

    /**
     * Returns the cached mode once it is 0 or more. Otherwise it checks the permission-manager
     * package for its authority (mode 2), then the secure package only if that failed (mode 1),
     * and stores 0 if neither matched. A null context or PackageManager returns -1 without
     * caching, so detection runs again on the next call.
     */
    private int detectProviderMode(Context context) {
        if (providerMode > -1)
            return providerMode;
        if (context == null) {
            return -1;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return -1;
        }
        try {
            // GET_PROVIDERS fills pi.providers; a missing package throws NameNotFoundException,
            // which is swallowed so the second probe still runs.
            PackageInfo pi = pm.getPackageInfo("com.vivo.permissionmanager", PackageManager.GET_PROVIDERS);
            if (pi != null && pi.providers != null) {
                for (ProviderInfo provider : pi.providers) {
                    if (TextUtils.equals(provider.authority, "com.vivo.permissionmanager.provider.permission")) {
                        providerMode = 2;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }

        try {
            // Skips the second probe once mode 2 is found, so mode 2 wins when both providers
            // exist.
            if (providerMode < 2) {
                PackageInfo pi = pm.getPackageInfo("com.iqoo.secure", PackageManager.GET_PROVIDERS);
                if (pi != null && pi.providers != null) {
                    for (ProviderInfo provider : pi.providers) {
                        if (TextUtils.equals(provider.authority, "com.iqoo.secure.provider.secureprovider")) {
                            providerMode = 1;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // Records 0 so later calls return from the cache instead of repeating the package lookups.
        if (providerMode < 1)
            providerMode = 0;

        return providerMode;
    }

    @Override
    public int checkAutoStartup(Context context) {
        return 3;
    }

    @Override
    public int checkBringUpOtherApp(Context context) {
        return 3;
    }

    /**
     * From P on, returns the platform overlay permission; below P, asks the detected provider
     * about this app's row.
     */
    @Override
    public int checkOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // true gives 1, false 2; an exception is logged and gives 3.
                return Settings.canDrawOverlays(context.getApplicationContext()) ? 1 : 2;
            } catch (Exception e) {
                Logger.e("PermissionChecker", "FuntouchPermissionChecker.checkOverlay: " + NullSafeOps.safeExceptionMessage(e), e);
                return 3;
            }
        }

        String packageName = NullSafeOps.safeGetPackageName(context);
        String[] selectionArgs = new String[]{
            packageName
        };

        int magicState;
        // Modes 1 and 2 query only their own table. Mode 0 or -1 tries the mode-2 table, then the
        // mode-1 table, and if both give 3 it reports 1. Example: no provider answers, so 3, then
        // 3, then 1.
        switch (detectProviderMode(context)) {
            case 1:
                // A currentlmode of 0 gives 1, and any other value gives 2.
                magicState = queryProviderState(context, FLOAT_WINDOW_URI_V9, "pkgname = ?", selectionArgs, "currentlmode", 0);
                break;
            case 2:
                magicState = queryProviderState(context, FLOAT_WINDOW_URI_V17, "pkgname = ?", selectionArgs, "currentmode", 0);
                break;
            default:
                magicState = queryProviderState(context, FLOAT_WINDOW_URI_V17, "pkgname = ?", selectionArgs, "currentmode", 0);
                if (magicState == 3) {
                    magicState = queryProviderState(context, FLOAT_WINDOW_URI_V9, "pkgname = ?", selectionArgs, "currentlmode", 0);
                    if (magicState == 3) {
                        magicState = 1;
                    }
                }
        }

        return magicState;
    }

    @Override
    public int checkLockScreen(Context context) {
        // Delegates with this app's package name as the selection argument.
        return checkLockScreenForPackage(context, NullSafeOps.safeGetPackageName(context));
    }

    @Override
    public int checkBackgroundStartActivity(Context context) {
        return 3;
    }

    @Override
    public int checkResidentNotification(Context context) {
        return 1;
    }

    /**
     * From P on, and below P in mode 2, reads currentstate from the lock-screen table, where 0
     * gives 1. Below P in any other mode it returns 1 with no query. The SDK test comes first, so
     * P and later devices skip provider detection here.
     */
    @Override
    public int checkLockScreenForPackage(Context context, String packageName) {
        String[] selectionArgs = new String[]{
            packageName
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return queryProviderState(context, LOCKED_SCREEN_ACTION_URI, "pkgname = ?", selectionArgs, "currentstate", 0);
        } else if (detectProviderMode(context) == 2) {
            return queryProviderState(context, LOCKED_SCREEN_ACTION_URI, "pkgname = ?", selectionArgs, "currentstate", 0);
        } else {
            return 1;
        }
    }

    @Override
    public int checkRelateStartForPackage(Context context, String packageName) {
        return 3;
    }

    /**
     * Like checkOverlay but for any package: from P on it checks app op 24 through
     * checkAppOpForPackage; below P it runs the same provider selection with the given package
     * name.
     */
    @Override
    public int checkOverlayForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return checkAppOpForPackage(context, packageName, 24);
        }

        String[] selectionArgs = new String[]{
            packageName
        };

        int magicState;
        // Same mode switch as checkOverlay, including reporting 1 when neither table answers.
        switch (detectProviderMode(context)) {
            case 1:
                magicState = queryProviderState(context, FLOAT_WINDOW_URI_V9, "pkgname = ?", selectionArgs, "currentlmode", 0);
                break;
            case 2:
                magicState = queryProviderState(context, FLOAT_WINDOW_URI_V17, "pkgname = ?", selectionArgs, "currentmode", 0);
                break;
            default:
                magicState = queryProviderState(context, FLOAT_WINDOW_URI_V17, "pkgname = ?", selectionArgs, "currentmode", 0);
                if (magicState == 3) {
                    magicState = queryProviderState(context, FLOAT_WINDOW_URI_V9, "pkgname = ?", selectionArgs, "currentlmode", 0);
                    if (magicState == 3) {
                        magicState = 1;
                    }
                }
        }
        return magicState;
    }
}
