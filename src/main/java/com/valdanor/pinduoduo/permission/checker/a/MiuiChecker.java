/*
 * Permission checker that reads ROM-specific app-op codes for lock screen, background activity
 * start and resident notification when the SDK level allows. Its two storage checks test the
 * platform read permission first, then, when RomOsUtil.getMiuiVersion parses to 125 or more, one
 * further op read through reflection. mapMiuiOpResult turns raw op modes into 1, 2 or 3.
 * Auto-start and bringing up other apps are fixed at 3.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

public class MiuiChecker extends BasePermissionChecker {

    // Maps an app-op mode to 1 = allowed, 2 = denied, 3 = unknown.
    private int mapMiuiOpResult(int result) {
        // Modes 0 and 4 give 1; modes 1, 2, 3 and 5 give 2; any other value, such as a negative
        // one, gives 3.
        switch (result) {
            case 0:
                return 1;
            case 1:
            case 2:
            case 3:
            case 5:
                return 2;
            case 4:
                return 1;
            default:
                return 3;
        }
    }

    @Override
    public int checkAutoStartup(Context context) {
        return 3;
    }

    @Override
    public int checkBringUpOtherApp(Context context) {
        return 3;
    }

    @Override
    public int checkLockScreen(Context context) {
        // App ops are queried only from Android M (API 23) up; below it lock screen reports 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkAppOp(context, 10020);
        } else {
            return 3;
        }
    }

    @Override
    public int checkBackgroundStartActivity(Context context) {
        // Below M background start reports 1, unlike the 3 of the other op checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkAppOp(context, 10021);
        } else {
            return 1;
        }
    }

    @Override
    public int checkResidentNotification(Context context) {
        // The test is strictly greater than M, so API 23 itself reports 3.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return checkAppOp(context, 10026);
        } else {
            return 3;
        }
    }

    @Override
    public int checkReadStorageStatus(Context context) {
        // Before KitKat only the platform permission result is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return checkReadExternalStorage(context);
        }

        // 先检查系统权限
        if (checkReadExternalStorage(context) != 1) {
            return 2;
        }

        // Below version 125 it re-reads the platform result, which was 1 a moment earlier.
        String miuiVersion = RomOsUtil.getMiuiVersion();
        if (!isMiuiVersionAtLeast125(miuiVersion)) {
            return checkReadExternalStorage(context);
        }

        try {
            // Calls AppOpsManager.checkOp(int, int, String) by reflection with the calling uid and
            // this package. Any reflection failure, or a null service, is caught and gives 3.
            Object systemService = context.getSystemService(Context.APP_OPS_SERVICE);
            int sGalleryAllow = 10034;
            int gallaryPermission = (int) systemService.getClass()
                    .getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(systemService, sGalleryAllow, Binder.getCallingUid(), context.getPackageName());
            Logger.i("MiuiPermissionChecker", "gallaryPermission:" + gallaryPermission);
            // Example: a raw mode of 4 maps to 1, and 5 maps to 2.
            return mapMiuiOpResult(gallaryPermission);
        } catch (Throwable ignore) {
            return 3;
        }
    }

    /**
     * Same flow as checkReadStorageStatus, but the final reflective check reads op 10035 instead
     * of 10034.
     */
    @Override
    public int checkReadStorageStatusLegacy(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return checkReadExternalStorage(context);
        }

        // 先检查是否有系统读存储权限
        if (checkReadExternalStorage(context) != 1) {
            return 2;
        }

        String miuiVersion = RomOsUtil.getMiuiVersion();
        if (!isMiuiVersionAtLeast125(miuiVersion)) {
            return checkReadExternalStorage(context);
        }

        try {
            Object systemService = context.getSystemService(Context.APP_OPS_SERVICE);
            int sSocialAllow = 10035;
            int socialPermission = (int) systemService.getClass()
                    .getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(systemService, sSocialAllow, Binder.getCallingUid(), context.getPackageName());
            Logger.i("MiuiPermissionChecker", "socialPermission:" + socialPermission);
            return mapMiuiOpResult(socialPermission);
        } catch (Throwable ignore) {
            return 3;
        }
    }

    @Override
    public int checkLockScreenForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Per-package form of checkLockScreen with the same op code and SDK gate.
            return checkAppOpForPackage(context, packageName, 10020);
        } else {
            return 3;
        }
    }

    @Override
    public int checkResidentNotificationForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Per-package form of checkResidentNotification; API 23 still gives 3.
            return checkAppOpForPackage(context, packageName, 10026);
        } else {
            return 3;
        }
    }

    /**
     * Drops the first character and parses the rest as an integer, so "V125" gives 125 and true,
     * while "V12" gives 12 and false. A null or empty string returns false, and any exception
     * while parsing is caught and gives false.
     */
    public boolean isMiuiVersionAtLeast125(String miuiVersion) {
        if (TextUtils.isEmpty(miuiVersion)) {
            return false;
        }
        try {
            Logger.i("MiuiPermissionChecker", "check miui version: " + miuiVersion);
            String name = miuiVersion.substring(1);
            return NumberUtils2.parseInt(name, 0) >= 125;
        } catch (Exception e) {
            return false;
        }
    }
}
