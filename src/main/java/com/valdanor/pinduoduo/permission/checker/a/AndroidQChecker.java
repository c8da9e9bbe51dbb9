/*
 * Permission checker whose only SDK-dependent answer is background activity start, 3 from Android
 * Q up and 1 below. Auto-start, bringing up other apps and lock screen are always 3; resident
 * notification is always 1.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;
import android.os.Build;

import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

public class AndroidQChecker extends BasePermissionChecker {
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
        return 3;
    }

    @Override
    public int checkBackgroundStartActivity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public int checkResidentNotification(Context context) {
        return 1;
    }
}
