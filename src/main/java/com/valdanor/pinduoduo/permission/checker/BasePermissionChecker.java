/*
 * Turns Android permission, app-op and settings queries into integer statuses: 1 granted, 2
 * denied, 3 unknown (the value used when a system call throws or no generic check exists). Each
 * check picks its method by API level: runtime permission checks from Android 6.0, app ops from
 * 4.4, and fixed answers below that. Two map builders call the checks in a fixed order to produce
 * keyed snapshots, one for this app and one for any installed package. The class is abstract and
 * leaves the lock-screen, auto-start, background-start, bring-up and resident-notification checks
 * of its interface to subclasses, which may also override any check here.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no fields, so one instance can serve any number of calls; every result comes from the
 * Context passed in.
 */
public abstract class BasePermissionChecker implements IPermissionChecker {
    public BasePermissionChecker() {
    }

    @Override
    public int checkRunBackground(Context context) {
        // Always unknown here, because this class has no generic way to test background running.
        return 3;
    }

    @Override
    public int checkOverlay(Context context) {
        // From Android 6.0, Settings.canDrawOverlays answers directly; on 4.4 and 5.x the same
        // right is read as an app op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays;
            try {
                canDrawOverlays = Settings.canDrawOverlays(context.getApplicationContext());
            } catch (Exception e) {
                Logger.e("PermissionChecker", "BasePermissionChecker.checkOverlay: " + NullSafeOps.safeExceptionMessage(e), e);
                // If the system call fails, overlay is reported as unknown.
                return 3;
            }
            if (canDrawOverlays) {
                return 1;
            } else {
                return 2;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 24: app op for drawing system alert windows
            return checkAppOp(context, 24);
        }

        // Below 4.4 neither check exists, so overlay is treated as granted.
        return 1;
    }

    @Override
    public int checkFineLocation(Context context) {
        // Below 6.0 location reports unknown rather than granted, unlike the storage checks, which
        // report granted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context,
                    "android.permission.ACCESS_FINE_LOCATION");
        }
        return 3;
    }

    @Override
    public int checkCoarseLocation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context,
                    "android.permission.ACCESS_COARSE_LOCATION");
        }
        return 3;
    }

    @Override
    public int checkNotification(Context context) {
        boolean isEnabled;
        try {
            // areNotificationsEnabled reflects the app-level notification switch; an exception
            // gives unknown rather than a guess.
            isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.checkNotification: " + NullSafeOps.safeExceptionMessage(e), e);
            return 3;
        }
        if (isEnabled) {
            return 1;
        }
        return 2;
    }

    @Override
    public int checkReadStorageStatus(Context context) {
        // Both storage-status entry points fall back to the same legacy read check, so they return
        // equal results unless a subclass overrides one of them.
        return checkReadExternalStorage(context);
    }

    @Override
    public int checkReadStorageStatusLegacy(Context context) {
        return checkReadExternalStorage(context);
    }

    @Override
    public Map<String, Integer> getAllPermissionStatus(Context context) {
        // LinkedHashMap keeps insertion order, so the logged JSON and any caller iterating the map
        // see keys in the order written below.
        Map<String, Integer> statusMap = new LinkedHashMap<>();
        NullSafeOps.safeMapPut(statusMap, "float_enable", checkOverlay(context));
        // checkLockScreen, and checkResidentNotification further down, come from the concrete
        // subclass; every value is computed synchronously on the calling thread.
        NullSafeOps.safeMapPut(statusMap, "lock_enable", checkLockScreen(context));
        NullSafeOps.safeMapPut(statusMap, "read_phone_state", checkReadPhoneState(context));

        NullSafeOps.safeMapPut(statusMap, "read_contacts", checkReadContacts(context));
        NullSafeOps.safeMapPut(statusMap, "write_calendar", checkWriteCalendar(context));
        NullSafeOps.safeMapPut(statusMap, "access_fine_location", checkFineLocation(context));
        NullSafeOps.safeMapPut(statusMap, "access_coarse_location", checkCoarseLocation(context));

        NullSafeOps.safeMapPut(statusMap, "write_external_storage", checkWriteExternalStorage(context));
        // The key set depends on the device. When both the app's minSdkLevel and the running OS
        // are at 33 or above, three read_media_* keys replace read_external_storage. For example,
        // an app with minSdkLevel 24 on an API 34 device still gets read_external_storage.
        if (isAndroid13OrLater()) {
            NullSafeOps.safeMapPut(statusMap, "read_media_images", checkReadMediaPermission(context, "android.permission.READ_MEDIA_IMAGES"));
            NullSafeOps.safeMapPut(statusMap, "read_media_video", checkReadMediaPermission(context, "android.permission.READ_MEDIA_VIDEO"));
            NullSafeOps.safeMapPut(statusMap, "read_media_audio", checkReadMediaPermission(context, "android.permission.READ_MEDIA_AUDIO"));
        } else {
            NullSafeOps.safeMapPut(statusMap, "read_external_storage", checkReadExternalStorage(context));
        }
        NullSafeOps.safeMapPut(statusMap, "notification_enable", checkNotification(context));
        NullSafeOps.safeMapPut(statusMap, "resident_notification", checkResidentNotification(context));
        // On 6.0+ the camera key is always present. Below that it appears only when the A/B flag
        // is on, and the value then comes from checkCamera's open-and-release probe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || AbTest.instance().isFlowControl("ab_enable_camera_permission_track_lower_than_6_5200", false)) {
            NullSafeOps.safeMapPut(statusMap, "camera", checkCamera(context));
        }
        Logger.i("PermissionChecker", "BasePermissionChecker.getAllPermissionStatus: " + JSONFormatUtils.toJson(statusMap));
        return statusMap;
    }

    @Override
    public Map<String, Integer> getPackagePermissionStatus(Context context, String packageName) {
        // Describes another installed package, so every check here goes through PackageManager or
        // app ops using that package's uid, not this process's own grants.
        Map<String, Integer> statusMap = new LinkedHashMap<>();
        NullSafeOps.safeMapPut(statusMap, "relate_start_enable", checkRelateStartForPackage(context, packageName));
        NullSafeOps.safeMapPut(statusMap, "float_enable", checkOverlayForPackage(context, packageName));
        NullSafeOps.safeMapPut(statusMap, "lock_enable", checkLockScreenForPackage(context, packageName));
        NullSafeOps.safeMapPut(statusMap, "read_contacts", checkReadContactsForPackage(context, packageName));
        NullSafeOps.safeMapPut(statusMap, "write_external_storage", checkWriteExternalStorageForPackage(context, packageName));
        // Here the media-versus-legacy split depends on the target package's targetSdkVersion, not
        // on this app's minSdkLevel as in getAllPermissionStatus. If the package cannot be looked
        // up, the legacy read_external_storage key is used.
        if (isTargetAboveAndroid13(context, packageName)) {
            NullSafeOps.safeMapPut(statusMap, "read_media_images", checkReadMediaPermissionForPackage(context, packageName, "android.permission.READ_MEDIA_IMAGES"));
            NullSafeOps.safeMapPut(statusMap, "read_media_video", checkReadMediaPermissionForPackage(context, packageName, "android.permission.READ_MEDIA_VIDEO"));
            NullSafeOps.safeMapPut(statusMap, "read_media_audio", checkReadMediaPermissionForPackage(context, packageName, "android.permission.READ_MEDIA_AUDIO"));
        } else {
            // Legacy read storage for the package goes through the same media helper with the old
            // permission name, so it gives granted below 6.0.
            NullSafeOps.safeMapPut(statusMap, "read_external_storage", checkReadMediaPermissionForPackage(context, packageName, "android.permission.READ_EXTERNAL_STORAGE"));
        }
        // NotificationManagerCompat would report on this app, so the package's notification state
        // is read through its app op instead.
        NullSafeOps.safeMapPut(statusMap, "notification_enable", checkAppOpNotification(context, packageName));
        NullSafeOps.safeMapPut(statusMap, "resident_notification", checkResidentNotificationForPackage(context, packageName));
        return statusMap;
    }

    /**
     * Runtime check for one named permission on 6.0+; callers pass the permission string, for
     * example READ_MEDIA_IMAGES from getAllPermissionStatus.
     */
    public int checkReadMediaPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // pre-Permissions system
            return 1;
        }
        return checkSelfPermission(context, permission);
    }

    /**
     * Same rule as checkReadMediaPermission, but the grant is read for packageName through
     * PackageManager.
     */
    public int checkReadMediaPermissionForPackage(Context context, String packageName, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // pre-Permissions system
            return 1;
        }
        return checkPermissionForPackage(context, packageName, permission);
    }

    public int checkCamera(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, "android.permission.CAMERA");
        }
        // Below 6.0 there is no runtime permission to query, so the camera is opened and released
        // at once. Any RuntimeException from open, including the camera being held elsewhere, is
        // reported as denied.
        try {
            Camera.open().release();
            return 1;
        } catch (RuntimeException e) {
          return 2;
        }

    }

    public int checkAppOpNotification(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 11: app op for posting notifications
            return checkAppOpForPackage(context, packageName, 11);
        }

        // Below 4.4 app ops are not consulted and notifications count as granted.
        return 1;
    }


    /**
     * Wraps ContextCompat.checkSelfPermission: granted maps to 1, any other result to 2, and a
     * thrown exception to 3, each logged with the permission name.
     */
    protected int checkSelfPermission(Context context, String permission) {
        try {
            if (ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                Logger.i("PermissionChecker", permission + ": granted");
                return 1;
            } else {
                Logger.i("PermissionChecker", permission + ": denied");
                return 2;
            }
        } catch (Exception e) {
            String msg = "BasePermissionChecker.checkSelfPermission: " + NullSafeOps.safeExceptionMessage(e);
            Logger.e("PermissionChecker", msg, e);
            return 3;
        }

    }

    /**
     * PackageManager.checkPermission reports on packageName rather than this app. Every
     * non-granted result becomes 2; only a thrown exception becomes 3.
     */
    protected int checkPermissionForPackage(Context context, String packageName, String permission) {
        int status;
        try {
            PackageManager packageManager = context.getPackageManager();
            status = packageManager.checkPermission(permission, packageName);
        } catch (Exception e) {
            String msg = "BasePermissionChecker.checkPermission: " + NullSafeOps.safeExceptionMessage(e);
            Logger.e("PermissionChecker", msg, e);
            return 3;
        }

        return status == PackageManager.PERMISSION_GRANTED ? 1 : 2;
    }

    /**
     * checkOpNoThrow(int, int, String) is looked up and invoked by reflection with this process's
     * uid and package name. Any reflection failure, or an exception from the call itself, lands in
     * the catch and yields unknown.
     */
    protected int checkAppOp(Context context, int op) {
        int status;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Integer invoke = (Integer) checkOpNoThrowMethod.invoke(appOpsManager, op,
                    android.os.Process.myUid(), context.getPackageName());
            // A null result becomes -1, which is not MODE_ALLOWED, so it counts as denied.
            status = (invoke == null) ? -1 : invoke.intValue();

        } catch (Exception e) {
            String msg = "BasePermissionChecker.checkByAppOpsManager: " + NullSafeOps.safeExceptionMessage(e);
            Logger.e("PermissionChecker", msg, e);
            return 3;

        }

        // Only MODE_ALLOWED counts as granted; every other mode, such as MODE_IGNORED or
        // MODE_DEFAULT, maps to 2.
        return status == AppOpsManager.MODE_ALLOWED ? 1 : 2;

    }

    /**
     * The same reflective app-op check for another package: its ApplicationInfo supplies the uid
     * and package name passed to checkOpNoThrow. A package that is not installed makes
     * getApplicationInfo throw NameNotFoundException, which gives unknown.
     */
    protected int checkAppOpForPackage(Context context, String packageName, int op) {
        int status;

        try {
            PackageManager packageManager = context.getPackageManager();

            int flag = PackageManager.GET_META_DATA;
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, flag);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Integer invoke = (Integer) checkOpNoThrowMethod.invoke(appOpsManager, op,
                    applicationInfo.uid, applicationInfo.packageName);
            status = (invoke == null) ? -1 : invoke;

        } catch (Exception e) {
            String msg = "BasePermissionChecker.checkByAppOpsManager: " + NullSafeOps.safeExceptionMessage(e);
            Logger.e("PermissionChecker", msg, e);

            return 3;

        }
        return status == AppOpsManager.MODE_ALLOWED ? 1 : 2;
    }

    protected boolean isAndroid13OrLater() {
        // True only when both conditions hold, for example minSdkLevel 21 on an API 34 device
        // gives false.
        return AppBuildConfig.minSdkLevel >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    protected boolean isTargetAboveAndroid13(Context context, String packageName) {
        // The READ_MEDIA_* permissions first appear in API 33, so older devices always take the
        // legacy branch whatever the package targets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The comparison includes 33, so a package targeting exactly 33 takes the
            // media-permission branch; a failed lookup below returns false and so also takes the
            // legacy branch.
            return appInfo.targetSdkVersion >= 33;
        } catch (Exception e) {
            String msg = "BasePermissionChecker.isTargetAbove32: " + NullSafeOps.safeExceptionMessage(e);
            Logger.e("PermissionChecker", msg, e);
            return false;
        }

    }

    /**
     * No generic check exists for lock screen or associated start of another package, so both
     * report unknown unless overridden.
     */
    public int checkLockScreenForPackage(Context context, String packageName) {
        return 3;
    }

    public int checkRelateStartForPackage(Context context, String packageName) {
        return 3;
    }

    public int checkOverlayForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 24: app op for drawing system alert windows
            return checkAppOpForPackage(context, packageName, 24);
        }
        // Below 4.4 overlay for a package is treated as granted.
        return 1;
    }

    public int checkResidentNotificationForPackage(Context context, String packageName) {
        // Resident notification for another package is assumed granted in this base class.
        return 1;
    }

    /**
     * Like the location checks, phone state, contacts and calendar report unknown rather than
     * granted below 6.0.
     */
    public int checkReadPhoneState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context,
                    "android.permission.READ_PHONE_STATE");
        }
        return 3;
    }

    public int checkReadContacts(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context,
                    "android.permission.READ_CONTACTS");
        }
        return 3;
    }

    /**
     * Reads packageName's grant through PackageManager, not this app's own grant.
     */
    public int checkReadContactsForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkPermissionForPackage(context, packageName, "android.permission.READ_CONTACTS");
        }
        return 3;
    }

    public int checkWriteCalendar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context,
                    "android.permission.WRITE_CALENDAR");
        }
        return 3;
    }

    /**
     * Unlike the other runtime checks, write storage reports granted rather than unknown below
     * 6.0.
     */
    public int checkWriteExternalStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return 1;
    }

    public int checkWriteExternalStorageForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkPermissionForPackage(context, packageName, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return 1;
    }

    public int checkReadExternalStorage(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // pre-Permissions system
            return 1;
        }
        // On 6.0+ the result comes from checkSelfPermission via checkReadMediaPermission, using
        // the legacy READ_EXTERNAL_STORAGE name.
        return checkReadMediaPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
    }


}
