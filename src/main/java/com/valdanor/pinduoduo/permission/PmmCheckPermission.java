/*
 * Wraps permission checks from PermissionManager, PermissionCheckHelper and PermissionUtil with a
 * reporting step. Each public method first passes the caller's class and method names and the
 * permissions involved to PmmReporter, then returns the underlying check's result unchanged.
 * Reporting returns nothing and cannot alter that result. It only logs and, when enabled, sends
 * one custom report per permission.
 */
package com.valdanor.pinduoduo.permission;

import android.Manifest;
import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.permission.checker.PermissionCheckHelper;
import com.valdanor.pinduoduo.permission2.PermissionUtil;

import java.util.LinkedHashMap;

public class PmmCheckPermission {
    private static final String TAG = "PmmCheckPermission";

    public static boolean checkPhoneStatePermissionPmm(Activity activity, String className, String methodName) {
        // Reports once unconditionally, and a second time through PmmRequestPermission's reporter
        // when the permission is missing. It then calls checkPhoneStatePermission, which checks
        // again and may start a system request. The returned boolean therefore means a request was
        // issued, not that the permission is held.
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.READ_PHONE_STATE});
        boolean flag = PermissionCheckHelper.hasPhoneStatePermission(activity);
        if (!flag) {
            PmmRequestPermission.PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.READ_PHONE_STATE});
        }
        return PermissionManager.checkPhoneStatePermission(activity);
    }

    public static boolean hasLocationPermissionPmm(Activity activity, String className, String methodName) {
        // One call produces two report entries, one for each location permission in the array.
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        return PermissionManager.hasLocationPermission(activity);
    }

    public static boolean hasSocialAppStoragePermissionPmm(Context context, String className, String methodName) {
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        return PermissionManager.hasSocialAppStoragePermission(context);
    }

    public static boolean hasAlbumStoragePermissionPmm(Context context, String className, String methodName) {
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        return PermissionManager.hasAlbumStoragePermission(context);
    }

    public static boolean hasExternalStoragePermissionPmm(Activity activity, String className, String methodName) {
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        return PermissionManager.hasExternalStoragePermission(activity);
    }

    public static boolean hasExternalStoragePermissionPmm(Context context, String className, String methodName) {
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        return PermissionManager.hasExternalStoragePermission(context);
    }

    @Deprecated
    public static boolean hasCameraPermissionPmm(String className, String methodName) {
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.CAMERA});
        return PermissionManager.hasCameraPermission();
    }

    @Deprecated
    public static boolean checkAudioPermissionPmm(String className, String methodName) {
        PmmReporter.reportToPmm(className, methodName, new String[]{Manifest.permission.RECORD_AUDIO});
        return PermissionManager.checkAudioPermission();
    }

    public static boolean needRequestPermissionPmm(Context context, String className, String methodName, String... params) {
        // The varargs array is reported as given, so each non-empty permission in it yields its
        // own report.
        PmmReporter.reportToPmm(className, methodName, params);
        return PermissionCheckHelper.needRequestPermissionForContext(context, params);
    }

    public static boolean needRequestPermissionPmm(Activity activity, String className, String methodName, String... params) {
        PmmReporter.reportToPmm(className, methodName, params);
        return PermissionCheckHelper.needRequestPermission(activity, params);
    }

    public static int checkSelfPermissionPmm(Context context, String className, String methodName, String permission) {
        PmmReporter.reportToPmm(className, methodName, new String[]{permission});
        // Returns PermissionUtil's int result as is, not a boolean, so callers compare it
        // themselves.
        return PermissionUtil.checkPermission(context, permission);
    }

    /**
     * 权限检查PMM埋点内部类
     */
    static class PmmReporter {
        /**
         * 上报到pmm平台
         *
         * @param className  申请权限的类名
         * @param methodName 申请权限的类方法名
         * @param permission 申请的权限，可以是多个
         */
        static void reportToPmm(String className, String methodName, String[] permission) {
            // Logs on entry even when the flag check below then stops reporting.
            Logger.i(TAG, "[reportToPmm] entry");
            // When this startup flag reads false, no report is sent for any permission.
            if (!StartupAbHelper.getAb("an_permission_check_pmm_report_6110", true)) {
                return;
            }
            // Both names are required; if either is null or empty, the whole call is skipped after
            // logging.
            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(methodName)) {
                Logger.i(TAG, "[reportToPmm] className or methodName is null");
                return;
            }
            // A null or empty array sends nothing.
            if (permission == null || permission.length <= 0) {
                return;
            }
            // Sends one report per non-empty entry. For example, fine plus coarse location yields
            // two reports, while an empty string plus CAMERA yields one, because null or empty
            // entries are skipped.
            for (String param : permission) {
                if (!TextUtils.isEmpty(param)) {
                    // A fresh tag map is built for each permission, so the reports never share tag
                    // state.
                    LinkedHashMap<String, String> tags = new LinkedHashMap<>();
                    NullSafeOps.safeMapPut(tags, "check_permission", param);
                    NullSafeOps.safeMapPut(tags, "method_name", methodName);
                    NullSafeOps.safeMapPut(tags, "caller", className);
                    // The current process name is added as a tag, so reports from different
                    // processes can be told apart.
                    NullSafeOps.safeMapPut(tags, "process", PddActivityThread.currentProcessName());

                    // Every report uses the same fixed report id, so entries are distinguished
                    // only by their tags.
                    CustomReport customReport = new CustomReport.CustomReportBuilder()
                            .setReportId(91111L)
                            .setTags(tags)
                            .build();
                    ITracker.PMMReport().report(customReport);
                }
            }
        }
    }
}
