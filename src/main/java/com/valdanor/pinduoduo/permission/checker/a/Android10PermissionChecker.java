/*
 * Permission checker that answers auto-start, bringing up other apps and background activity start
 * with 3, resident notification with 1, and decides lock screen from the SDK level alone.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

public class Android10PermissionChecker extends BasePermissionChecker {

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
        // Routes through the per-package variant with this app's package name, which that method
        // does not read.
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

    @Override
    public int checkLockScreenForPackage(Context context, String packageName) {
        // From Android Q (API 29) up the result is 3, below it 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 3;
        } else {
            return 1;
        }
    }

}
