/*
 * Static helpers used across the station app: vendor detection, checking and requesting the
 * notification permission with fallbacks to system settings screens, a configuration check for
 * power-monitor pages, camera-status reporting, and AB-flag switches. The only shared state is two
 * lazily cached static fields, the installer package name and the device-model flag behind
 * scan-key support.
 */
package com.valdanor.station.util;

import android.Manifest;
import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.functional.DeviceUtil2;

import java.util.HashMap;

/**
 * 天网基础包工具类(请不要再加入业务方法)
 */
public class StationBaseUtils {

    public static boolean debugEnabled = false;

    /**
     * Cached installer package; while null or empty, each call to getInstallerName retries the
     * lookup.
     */
    private volatile static String installerName = null;

    /**
     * 获取当前手机厂商名
     *
     * @return vivo, oppo, xiaomi...
     */
    public static String getRomName() {
        // Checks vendors in a fixed order and returns the first match, or "" when none applies.
        if (RomOsUtil.isMiui()) {
            return "xiaomi";
        } else if (RomOsUtil.isOppo()) {
            return "oppo";
        } else if (RomOsUtil.isVivo()) {
            return "vivo";
        } else if (RomOsUtil.isEmui()) {
            return "huawei";
        }

        return "";
    }

    /**
     * On API 33 and above, only a result of -1 (denied) counts as disabled; below that, the
     * app-level notification switch from NotificationManagerCompat decides.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 在 Android 13 及以上版本检查通知权限
            return SafeActivityManager.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != -1;
        } else {
            // 对于 Android 13 以下版本，使用 NotificationManagerCompat 检查通知权限
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * On API 33 and above, a denied permission leads to the settings screen when no rationale is
     * due, which also covers a first request and a permanent denial; otherwise the system dialog
     * is shown with request code 100, and the result arrives in the activity's permission
     * callback. Below 33, settings open only when notifications are disabled.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 动态请求通知权限
            if (SafeActivityManager.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == -1) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    openNotificationSettings(activity);
                } else {

                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            100);
                }
            }
        } else {
            // 对于 Android 13 以下版本，检查通知权限
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            if (!notificationManager.areNotificationsEnabled()) {
                // 如果通知被禁用，跳转到系统设置页面
                openNotificationSettings(activity);
            }
        }
    }


    /**
     * 打开系统通知设置页面
     */
    public static void openNotificationSettings(Context context) {
        // Sends both the standard settings extras and the "app_package"/"app_uid" extras on the
        // notification settings intent; if anything in the try block throws, it falls back to the
        // app details screen addressed by a package URI.
        try {
            // 打开系统设置中的通知设置页面
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            IntentSender.startActivitySafe(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 如果发生异常，跳转到应用的详细设置页面
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", NullSafeOps.safeGetPackageName(context), null);
            intent.setData(uri);
            IntentSender.startActivitySafe(context, intent);
        }
    }


    /**
     * 判断是否是电量监测的页面。
     */
    public static boolean isPowerMonitorActivity(BaseStationActivity activity) {
        // The config value is matched by substring against the simple class name. With config
        // "ScanActivity,OrderActivity", OrderActivity matches, and so would a class named Scan.
        String powerMonitorActivities = Configuration.getInstance().getConfiguration("station_base" +
                ".power_monitor_activity", "");
        if (!TextUtils.isEmpty(powerMonitorActivities) && activity != null) {
            try {
                if (activity.getClass() != null && powerMonitorActivities.contains(activity.getClass().getSimpleName())) {
                    return true;
                }
            } catch (Exception e) {
                PLog.e("StationBaseUtils", NullSafeOps.safeExceptionMessage(e));
            }
        }
        return false;
    }

    /**
     * 上报摄像头状态
     *
     * @param cameraStatus 摄像头状态
     */
    public static void reportCameraStatus(int errorCode, String cameraStatus) {

        // camera_status is always sent; error_code is added as a decimal string only when the
        // status equals "fail".
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "camera_status", cameraStatus);
        if (NullSafeOps.safeStringEquals(cameraStatus, "fail")) {
            //相机开启失败上报错误码
            NullSafeOps.safeMapPut(tags, "error_code", errorCode+"");
        }

        HashMap<String, String> fields = new HashMap<>();
        // No fields of its own are sent, only the tags (reportPmm adds the platform extra).
        PmmReportUtil.reportPmm(91990, tags, fields);


    }

    /**
     * A failed or empty lookup leaves the cache empty, so the next call tries again; callers
     * receive "unknown" rather than null or "".
     */
    public static String getInstallerName() {
        if (TextUtils.isEmpty(installerName)) {
            try {
                installerName = PddActivityThread.getApplication().getPackageManager().getInstallerPackageName(PddActivityThread.getApplication().getPackageName());
            } catch (Exception e) {
                Logger.e("StationBaseUtils", e);
            }
        }
        PLog.i("StationBaseUtils", "getInstallerName: " + installerName);
        return TextUtils.isEmpty(installerName) ? "unknown" : installerName;
    }


    /**
     * 是否卓易应用商店
     */
    public static boolean isZhuoyiAppStore() {
        // Requires both an AB flag, which defaults to false, and an installer name containing a
        // fixed package name.
        String installer = getInstallerName();
        return AbTest.isTrue("ab_zyt_fixed_5121", false) && installer.contains("com.zhuoyi.appstore");
    }


    /**
     * 是否非D2设备
     */
    private static Boolean d2DeviceFlag;

    /**
     * 当前设备是否启用扫描键
     */
    public static boolean isScanKeyEnabled() {
        // Computed once on the first call: true when the model is null or differs from one fixed
        // model string; after that, the cached value is reused.
        if (d2DeviceFlag == null) {
            d2DeviceFlag = DeviceUtil2.getDeviceModel() == null ||
                    !NullSafeOps.safeStringEquals(DeviceUtil2.getDeviceModel(), "GE-PDD-D2");
        }
        // Scan keys are on when the cached flag is true or the AB flag is enabled.
        return UnboxGuard.unboxBoolean(d2DeviceFlag) || AbTest.isTrue("ab_dispatch_scan_key_5221", false);

    }

    /**
     * 扫码页面销毁预览前是否同步停止采集(部分机型)
     */
    public static boolean needSyncPauseCapture() {
        // AB switch that defaults to false when the flag is absent.
        return AbTest.isTrue("ab_sync_pause_capture", false);
    }
}
