/*
 * Permission checker that answers from constants without reading the device: 3 for auto-start,
 * bringing up other apps and lock screen, and 1 for background activity start and resident
 * notification.
 */
package com.valdanor.pinduoduo.permission.checker.a;

import android.content.Context;

import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

public class StateFixedChecker extends BasePermissionChecker {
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
        return 1;
    }

    @Override
    public int checkResidentNotification(Context context) {
        return 1;
    }
}
