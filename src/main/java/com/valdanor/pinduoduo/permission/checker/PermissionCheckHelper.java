/*
 * Answers permission questions for app code through static methods, in two ways. Direct boolean
 * checks rely on runtime-permission queries or, below Android 6.0, on probing the camera and
 * microphone. Status lookups are delegated to one IPermissionChecker chosen by ROM type on first
 * use and cached in a static field for later calls. A checker status counts as granted only when
 * it equals 1, and needRequestPermission and its Context variant return true only when some
 * permission is found to be denied.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.checker.a.Android10Checker;
import com.valdanor.pinduoduo.permission.checker.a.Android10PermissionChecker;
import com.valdanor.pinduoduo.permission.checker.a.StateFixedChecker;
import com.valdanor.pinduoduo.permission.checker.a.FuntouchChecker;
import com.valdanor.pinduoduo.permission.checker.a.MiuiChecker;
import com.valdanor.pinduoduo.permission.checker.a.AndroidQChecker;
import com.valdanor.pinduoduo.permission.checker.a.FixedStateChecker;
import com.valdanor.pinduoduo.permission.utils.PermissionAbFlags;

import java.util.Collections;
import java.util.Map;

import xmg.mobilebase.media.AudioRecordProxy;

public class PermissionCheckHelper {
    /**
     * Stays null until getPermissionChecker succeeds; volatile, so a checker assigned on one
     * thread is visible to readers on other threads.
     */
    private static volatile IPermissionChecker instance = null;

    @Deprecated
    public static boolean hasCameraPermission() {
        // Opens the default camera and releases it at once; a RuntimeException, such as when
        // access is refused or the camera is held by another app, means false.
        try {
            Camera.open().release();
            Logger.i("PermissionCheckHelper", "hasCameraPermission.open camera success");
            return true;
        } catch (RuntimeException e) {
            Logger.i("PermissionCheckHelper", "hasCameraPermission.open camera false");
            return false;
        }
    }

    @Deprecated
    public static boolean hasAudioRecordPermission() {
        // The minimum buffer size for 44100 Hz capture sizes both the recorder and the single read
        // below.
        int minBufferSize = AudioRecord.getMinBufferSize(44100, 16, 2);
        AudioRecord record = null;
        try {
            // Three probes must all pass: the recorder is built, it reaches recording state after
            // start, and one read returns data. Any failure returns false.
            try {
                record = new AudioRecord(1, 44100, 16, 2, minBufferSize);
            } catch (SecurityException e) {
                Logger.i("PermissionCheckHelper", "Audio Permission: failed to create audio record");
                return false;
            }
            AudioRecordProxy.startRecording(record);
            // 3: the record is actually recording
            if (record.getRecordingState() != 3) {
                Logger.i("PermissionCheckHelper", "Audio Permission: record state not correct");
                return false;
            }
            // A read returning zero or a negative error code means no audio could be captured.
            if (record.read(new byte[minBufferSize], 0, minBufferSize) <= 0) {
                Logger.i("PermissionCheckHelper", "Audio Permission: cannot read audio data");
                return false;
            }
            Logger.i("PermissionCheckHelper", "Audio Permission: audio permission ok");
            return true;
        } catch (Exception e) {
            Logger.e("PermissionCheckHelper", e);
            return false;
        } finally {
            // The finally block releases the recorder on every path, including the early returns,
            // so the microphone is not left held.
            if (record != null) {
                Logger.i("PermissionCheckHelper", "Audio Permission: release audio record");
                AudioRecordProxy.release(record);
            }
        }
    }

    public static boolean hasStoragePermissionForActivity(@NonNull Activity activity) {
        if (activity == null) {
            return false;
        }

        // On builds with minSdkLevel 33+ running on Android 13+, the A/B flag alone decides; when
        // it is on, storage is reported available without checking WRITE_EXTERNAL_STORAGE.
        if (AppBuildConfig.minSdkLevel >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PermissionAbFlags.isStorageWriteEnabled()) {
            return true;
        }

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Granted means needRequestPermission found nothing to request, so this variant follows
        // the Activity path and its ab_permission_using_context switch.
        return !needRequestPermission(activity, permission);
    }

    public static boolean hasStoragePermissionForContext(@NonNull Context context) {
        if (context == null) {
            return false;
        }

        if (AppBuildConfig.minSdkLevel >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PermissionAbFlags.isStorageWriteEnabled()) {
            return true;
        }

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Goes straight to the Context path, so this variant ignores the
        // ab_permission_using_context flag.
        return !needRequestPermissionForContext(context, permission);
    }

    public static boolean hasLocationPermission(@NonNull Activity activity) {
        if (activity == null) {
            return false;
        }
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        String permission1 = "android.permission.ACCESS_COARSE_LOCATION";
        // On 6.0+ both location permissions must be granted for true; a single denial makes
        // needRequestPermission return true.
        return !needRequestPermission(activity, permission, permission1);
    }

    public static boolean isNotificationEnabled(@NonNull Context context) {
        boolean enable = false;
        // Before Android 13 the default is true, but it only survives if areNotificationsEnabled
        // throws; on 13+ a failure yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            enable = true;
        }

        try {
            enable = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Throwable e) {
            Logger.e("PermissionCheckHelper", e);
        }
        return enable;
    }

    public static boolean hasPhoneStatePermission(@NonNull Activity activity) {
        if (activity == null) {
            return false;
        }
        String permission = "android.permission.READ_PHONE_STATE";
        return !needRequestPermission(activity, permission);
    }

    public static boolean hasReadStoragePermission(@NonNull Context context) {
        if (context == null) {
            return false;
        }
        // Uses the ROM-specific checker; denied (2) and unknown (3) both give false.
        return getPermissionChecker().checkReadStorageStatus(context) == 1;
    }

    public static boolean hasReadStorageLegacyPermission(@NonNull Context context) {
        if (context == null) {
            return false;
        }
        // Same rule as hasReadStoragePermission, applied to the checker's legacy read status.
        return getPermissionChecker().checkReadStorageStatusLegacy(context) == 1;
    }

    /**
     * Returns true when at least one listed permission is denied. A null array, an empty array or
     * a null activity all return false, meaning no request is needed.
     */
    public static boolean needRequestPermission(@NonNull Activity activity, @NonNull String... permissions) {

        if (permissions == null || permissions.length == 0) {
            Logger.w("PermissionCheckHelper", "needRequestPermission permissions is empty");
            return false;
        }
        if (activity == null) {
            Logger.w("PermissionCheckHelper", "needRequestPermission activity is null");
            return false;
        }
        // When this A/B flag is on, the whole check goes to the Context variant with the
        // application context, which skips the empty-name filter below.
        boolean flag = StartupAbHelper.getAbFlag("ab_permission_using_context", false, true);
        if (flag) {
            return needRequestPermissionForContext(activity.getApplicationContext(), permissions);
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        // On API 23+ the first permission whose check result is not 0 (granted) stops the loop and
        // returns true; empty names are skipped.
        if (sdkVersion >= 23) {
            for (String permission : permissions) {
                if (!TextUtils.isEmpty(permission) && SafeActivityManager.checkSelfPermission(activity, permission) != 0) {
                    Logger.i("PermissionCheckHelper", permission + ": denied, need to request");
                    return true;
                }
            }
        } else {
            for (String permission : permissions) {
                // Below API 23 only camera and audio can be probed. Each switch case is confirmed
                // by an exact string comparison, and a case whose string does not match breaks out
                // to the granted return.
                switch (NullSafeOps.safeStringHashCode(permission)) {
                    case 463403621: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.CAMERA")) {
                            if (!hasCameraPermission()) {
                                return true;
                            }
                            // After a successful camera probe the loop moves on to the next
                            // permission instead of returning, so several probed permissions can
                            // all be checked.
                            continue;
                        }
                        break;
                    }
                    case 1365911975: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            // Storage permissions need no request below 23 and end the loop at
                            // once, so later entries in the array are not examined.
                            return false;
                        }
                        break;
                    }
                    case -406040016: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.READ_EXTERNAL_STORAGE")) {
                            return false;
                        }
                        break;
                    }
                    case 1831139720: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.RECORD_AUDIO")) {
                            // Audio is probed by actually recording; success moves on to the next
                            // permission.
                            if (!hasAudioRecordPermission()) {
                                return true;
                            }
                            continue;
                        }
                        break;
                    }
                }
                // any other permission ends the check as granted
                Logger.i("PermissionCheckHelper", "permissions all granted, do not need to request");
                return false;
            }
        }
        Logger.i("PermissionCheckHelper", "permissions all granted, do not need to request");
        return false;
    }

    /**
     * Context version of the check: on 23+ it has no empty-name filter and no A/B redirect, but it
     * applies the same pre-23 rules.
     */
    public static boolean needRequestPermissionForContext(@NonNull Context context, @NonNull String... permissions) {

        if (permissions == null || permissions.length == 0) {
            Logger.w("PermissionCheckHelper", "needRequestPermission permissions is empty");
            return false;
        }
        if (context == null) {
            Logger.w("PermissionCheckHelper", "needRequestPermission context is null");
            return false;
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 23) {
            for (String permission : permissions) {
                if (SafeActivityManager.checkSelfPermission(context, permission) != 0) {
                    Logger.i("PermissionCheckHelper", permission + ": denied, need to request");
                    return true;
                }
            }
        } else {
            for (String permission : permissions) {
                // Pre-23 handling mirrors needRequestPermission: camera and audio are probed and
                // continue on success, and storage returns false at once.
                switch (NullSafeOps.safeStringHashCode(permission)) {
                    case 463403621: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.CAMERA")) {
                            if (!hasCameraPermission()) {
                                return true;
                            }
                            continue;
                        }
                        break;
                    }
                    case 1365911975: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            return false;
                        }
                        break;
                    }
                    case -406040016: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.READ_EXTERNAL_STORAGE")) {
                            return false;
                        }
                        break;
                    }
                    case 1831139720: {
                        if (NullSafeOps.safeStringEquals(permission, "android.permission.RECORD_AUDIO")) {
                            if (!hasAudioRecordPermission()) {
                                return true;
                            }
                            continue;
                        }
                        break;
                    }
                }
                // any other permission ends the check as granted
                Logger.i("PermissionCheckHelper", "permissions all granted, do not need to request");
                return false;
            }
        }
        Logger.i("PermissionCheckHelper", "permissions all granted, do not need to request");
        return false;
    }

    @NonNull
    public static Map<String, Integer> getPermissionStatuses(@NonNull Context context) {
        // An exception while creating the checker propagates out of this call rather than
        // producing an empty map.
        IPermissionChecker checker = getPermissionChecker();
        if (checker == null) {
            return Collections.emptyMap();
        }
        return checker.getAllPermissionStatus(context);
    }

    @NonNull
    public static Map<String, Integer> getPackagePermissionStatuses(@NonNull Context context, @NonNull String packageName) {
        IPermissionChecker checker = getPermissionChecker();
        if (checker == null) {
            return Collections.emptyMap();
        }
        // Keys and values follow the chosen checker's getPackagePermissionStatus for packageName.
        return checker.getPackagePermissionStatus(context, packageName);
    }

    public static boolean isPermissionGranted(@NonNull Context context, @IPermissionChecker.Permission @NonNull String permission) {
        // Checked first because switching on a null String throws NullPointerException.
        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        IPermissionChecker checker = getPermissionChecker();
        if (checker == null) {
            return false;
        }
        // Each supported name maps to one checker method and counts as granted only for status 1;
        // any other name falls through to false.
        switch (permission) {
            case "AUTO_STARTUP": {
                return checker.checkAutoStartup(context) == 1;
            }
            case "BRING_UP_OTHER_APP": {
                return checker.checkBringUpOtherApp(context) == 1;
            }
            case "RUN_BACKGROUND": {
                return checker.checkRunBackground(context) == 1;
            }
            case "OVERLAY": {
                return checker.checkOverlay(context) == 1;
            }
            case "SHOW_WHEN_LOCKED": {
                return checker.checkLockScreen(context) == 1;
            }
            case "BACKGROUND_START_ACTIVITY": {
                return checker.checkBackgroundStartActivity(context) == 1;
            }
            case "COARSE_LOCATION": {
                return checker.checkCoarseLocation(context) == 1;
            }
            case "FINE_LOCATION": {
                return checker.checkFineLocation(context) == 1;
            }
            case "NOTIFICATION": {
                return checker.checkNotification(context) == 1;
            }
        }
        return false;
    }

    private static IPermissionChecker getPermissionChecker() {
        if (instance != null) {
            return instance;
        }
        try {
            Logger.i("PermissionCheckHelper", "getPermissionChecker: init instance.");
            // ROM tests run in this order and the first match wins; Samsung is matched by
            // Build.MANUFACTURER, and every other device gets FixedStateChecker.
            if (RomOsUtil.isEmui()) {
                instance = new Android10PermissionChecker();
            } else if (RomOsUtil.isOppo()) {
                instance = new Android10Checker();
            } else if (RomOsUtil.isFuntouch()) {
                instance = new FuntouchChecker();
            } else if (RomOsUtil.isMiui()) {
                instance = new MiuiChecker();
            } else if (RomOsUtil.isFlyme()) {
                instance = new StateFixedChecker();
            } else if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                instance = new AndroidQChecker();
            } else {
                instance = new FixedStateChecker();
            }

            return instance;
        } catch (Exception e) {
            // If a constructor throws, the error is logged and rethrown and instance stays null,
            // so the next call tries again.
            Logger.e("PermissionCheckHelper", "getPermissionChecker: " + NullSafeOps.safeExceptionMessage(e), e);
            throw e;
        }

    }
}
