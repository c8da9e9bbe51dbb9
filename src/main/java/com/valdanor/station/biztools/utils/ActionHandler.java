/*
 * Sends users to system screens through IntentSender. For the message "install" it opens the
 * unknown-app-sources settings for this package, falling back to the general permission settings.
 * It can also open the phone dialer.
 */
package com.valdanor.station.biztools.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.permission.PermissionManager;

/**
 * 部分标准化callback action的处理方法
 */
public class ActionHandler {
    /**
     * 引导用户进入安装应用设置
     */
    public static void openInstallSourceSettings(String message, Context context) {
        if (NullSafeOps.safeStringEquals("install", message)) {
            // Per-app install-source settings exist only from API 26. Older devices, any other
            // message and a launch that throws all fall back to PermissionManager's permission
            // settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + NullSafeOps.safeGetPackageName(context)));
                try {
                    IntentSender.startActivitySafe(context, intent);
                } catch (Exception e) {
                    Logger.e("Station.ActionHandler", e);
                    PermissionManager.goPermissionSettings(context);
                }
            } else {
                PermissionManager.goPermissionSettings(context);
            }
        } else {
            PermissionManager.goPermissionSettings(context);
        }
    }

    /**
     * 拨打电话
     */
    @Deprecated
    public static void dialNumber(String phoneNum, Context context) {
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission; a launch failure is only logged.
        Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
        try {
            IntentSender.startActivitySafe(context, phone);
        } catch (Exception e) {
            Logger.e("Station.ActionHandler", e);
        }
    }
}
