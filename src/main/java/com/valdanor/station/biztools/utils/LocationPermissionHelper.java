/*
 * Checks location permission and whether location services are on. It opens the system screens
 * where the user can change either, and when a screen cannot be opened it falls back to a toast
 * asking the user to do it by hand.
 */
package com.valdanor.station.biztools.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.toast.ToastUtil;

public class LocationPermissionHelper {

    public static boolean isLocationAllowed() {
        return PermissionUtils.hasLocationPermission();
    }

    public static  boolean isLocationEnabled(Context ctx) {
        if (null == ctx) {
            return false;
        }
        LocationManager locationManager = (LocationManager) NullSafeOps.safeGetSystemService(ctx, Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return false;
        }
        try {
            // Either the GPS or the network provider is enough. A null context, a missing service
            // or an exception from the manager gives false.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    public static void openAppLocationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The package URI makes the settings screen open on this app's own details page.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            IntentSender.startActivitySafe(context, intent);
        } catch (Exception e) {
            Logger.e("LocationPermissionUtils", "openAppLocationPermissionSettings: " + e);
            ToastUtil.showWithContext(context, "无法跳转到设置页，请手动授予app定位权限");
        }
    }

    public static void openSystemLocationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentSender.startActivitySafe(context, intent);
        } catch (Exception e) {
            Logger.e("LocationPermissionUtils", "openSystemLocationSettings: " + e);
            ToastUtil.showWithContext(context, "无法跳转到设置页，请手动开启系统定位服务");
        }
    }
}
