package com.melvetor.android.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;

import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * Facts about the device and this app's processes: 32/64-bit CPU and process, which ABIs the
 * installed APK carries, whether a process is running, and the device id.
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    public static boolean is64BitProcess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Process.is64Bit();
    }

    public static boolean is64Bit() {
        return is64BitProcess();
    }

    public static boolean isCpu64Bit() {
        return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * The process runs as arm64-v8a.
     */
    public static boolean isArm64() {
        return is64BitProcess() && Build.SUPPORTED_64_BIT_ABIS.length > 0
                && "arm64-v8a".equals(Build.SUPPORTED_64_BIT_ABIS[0]);
    }

    /**
     * The ABIs whose native libraries the installed APK carries: "ALL" for both arm64-v8a and
     * armeabi-v7a, "ARM64" or "ARM32" for one of them, "" when it carries neither or the APK
     * can't be read.
     */
    public static String getApkArch(Context context) {
        if (context == null) {
            return "";
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || TextUtils.isEmpty(info.sourceDir)) {
            return "";
        }
        boolean arm64 = false;
        boolean arm32 = false;
        try (ZipFile apk = new ZipFile(info.sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements() && !(arm64 && arm32)) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/arm64-v8a/")) {
                    arm64 = true;
                } else if (name.startsWith("lib/armeabi-v7a/")) {
                    arm32 = true;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "getApkArch", e);
            return "";
        }
        if (arm64 && arm32) {
            return "ALL";
        }
        return arm64 ? "ARM64" : arm32 ? "ARM32" : "";
    }

    public static boolean isProcessAlive(Context context, String processName) {
        if (context == null || TextUtils.isEmpty(processName)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (processName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isProcessRunning(Context context, String processName) {
        return isProcessAlive(context, processName);
    }

    /**
     * Whether the named process is already running, so that work for it is handed over to it.
     */
    public static boolean check(Context context, String processName) {
        return isProcessAlive(context, processName);
    }

    /**
     * Short so-directory mode, switched on remotely for the devices that need it.
     */
    public static boolean isShortModeEnabled() {
        return AbTest.isTrue("ab_so_loader_short_mode", false);
    }

    /**
     * Looking up built-in so info by library name instead of file name, switched remotely.
     */
    public static boolean useNameLookup() {
        return AbTest.isTrue("ab_so_build_info_name_lookup", false);
    }

    /**
     * The Android ID, read through the sensitive-API guard; "" when refused or absent.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = SensitiveApiGuard.getSecureSetting(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
