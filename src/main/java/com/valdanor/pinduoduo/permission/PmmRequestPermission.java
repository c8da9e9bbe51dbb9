/*
 * Records which permissions a caller is about to request, then forwards the request unchanged to
 * PermissionManager. Each public wrapper takes the arguments of one PermissionManager entry point
 * plus a method name and a method path. It calls PmmReporter.reportToPmm first and only then
 * dispatches the request. Overloads that lack a text argument, map, BooleanCallBack or flag
 * forward empty strings, null and true in their place. Reporting is gated by an AB flow-control
 * check and sends one custom report per non-empty permission string.
 */
package com.valdanor.pinduoduo.permission;

import android.app.Activity;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.LinkedHashMap;
import java.util.Map;

public class PmmRequestPermission {

    private static final String TAG = "PmmRequestPermission";

    /**
     * Reports first, then calls the origin request path with the activity, permission array and
     * request code as given. A null array only means nothing is reported, because reportToPmm
     * skips the loop.
     */
    public static void requestPermissionsOriginPmm(Activity paramActivity,
                                             String[] paramArrayOfString, int paramInt, String methodName, String methodPath) {
        PmmReporter.reportToPmm(methodName, methodPath, paramArrayOfString);
        PermissionManager.requestPermissionsOrigin(paramActivity, paramArrayOfString, paramInt);
    }


    /**
     * Shortest form: no text arguments, no map and no BooleanCallBack, with the flag fixed to
     * true. It behaves like the next overload called with true.
     */
    public static void requestPermissionsPmm(PermissionManager.CallBack paramCallBack,
                                             final int paramInt,
                                             String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions("", "", "", null, paramCallBack, null, paramInt, true, paramVarArgs);
    }

    /**
     * Same as the previous overload except that the boolean flag is passed through instead of
     * defaulting to true.
     */
    public static void requestPermissionsPmm(PermissionManager.CallBack paramCallBack,
                                             final int paramInt,
                                             boolean paramBoolean, String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions("", "", "", null, paramCallBack, null, paramInt, paramBoolean, paramVarArgs);
    }

    /**
     * Forwards a BooleanCallBack alongside the plain callback, with the flag fixed to true.
     */
    public static void requestPermissionsPmm(PermissionManager.CallBack paramCallBack,
                                             PermissionManager.BooleanCallBack booleanCallBack,
                                             final int paramInt, String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions("", "", "", null, paramCallBack, booleanCallBack, paramInt, true, paramVarArgs);
    }

    public static void requestPermissionsPmm(PermissionManager.CallBack paramCallBack,
                                             PermissionManager.BooleanCallBack booleanCallBack,
                                             final int paramInt,
                                             boolean paramBoolean, String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions("", "", "", null, paramCallBack, booleanCallBack, paramInt, paramBoolean, paramVarArgs);
    }

    /**
     * Only the first of the three text arguments is supplied; the second and third are forwarded
     * as empty strings.
     */
    public static void requestPermissionsPmm(
            String paramString, PermissionManager.CallBack paramCallBack,
            final int paramInt,
            boolean paramBoolean, String methodName, String methodPath,
            String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions(paramString, "", "", null, paramCallBack, null, paramInt, paramBoolean,
                paramVarArgs);
    }

    /**
     * Forwards all three text arguments in the order given, with no map and no BooleanCallBack.
     */
    public static void requestPermissionsPmm(
            String paramString1, String paramString2, String paramString3,
            PermissionManager.CallBack paramCallBack,
            final int paramInt,
            boolean paramBoolean, String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions(paramString1, paramString2, paramString3, null, paramCallBack, null, paramInt,
                paramBoolean, paramVarArgs);
    }

    /**
     * Takes a single text argument and a string map. The map goes into the fourth parameter, which
     * most other overloads leave null.
     */
    public static void requestPermissionsPmm(
            String paramString,
            Map<String, String> paramMap, PermissionManager.CallBack paramCallBack,
            final int paramInt,
            boolean paramBoolean, String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions(paramString, "", "", paramMap, paramCallBack, null, paramInt,
                paramBoolean, paramVarArgs);
    }

    /**
     * Map-only form: empty text arguments, no BooleanCallBack and the flag fixed to true.
     */
    public static void requestPermissionsPmm(
            Map<String, String> paramMap, PermissionManager.CallBack paramCallBack,
            final int paramInt, String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissions("", "", "", paramMap, paramCallBack, null, paramInt, true,
                paramVarArgs);
    }

    /**
     * The scene variants forward to requestPermissionsWithScene, which also takes an activity and
     * a scene string. Reporting is identical to the plain variants.
     */
    public static void requestPermissionsWithScenePmm(
            PermissionManager.CallBack paramCallBack,
            int paramInt,
            Activity paramActivity,
            String paramString, String methodName, String methodPath, String... paramVarArgs
    ) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissionsWithScene(
                paramCallBack,
                paramInt,
                paramActivity,
                paramString,
                paramVarArgs);
    }

    /**
     * Also forwards a message resource id, placed after the scene string as this
     * requestPermissionsWithScene overload expects.
     */
    public static void requestPermissionsWithScenePmm(
            PermissionManager.CallBack paramCallBack,
            PermissionManager.BooleanCallBack booleanCallBack,
            final int paramInt,
            boolean paramBoolean,
            Activity paramActivity,
            String paramString,
            int messageResId,
            String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissionsWithScene(
                paramCallBack, booleanCallBack, paramInt, paramBoolean, paramActivity, paramString,
                messageResId,
                paramVarArgs);
    }

    public static void requestPermissionsWithScenePmm(
            PermissionManager.CallBack paramCallBack,
            PermissionManager.BooleanCallBack booleanCallBack,
            final int paramInt,
            boolean paramBoolean,
            Activity paramActivity,
            String paramString,
            String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissionsWithScene(
                paramCallBack,
                booleanCallBack,
                paramInt,
                paramBoolean,
                paramActivity,
                paramString,
                paramVarArgs);
    }

    /**
     * Forwards a leading text argument and a map in addition to the activity and the scene string.
     */
    public static void requestPermissionsWithScenePmm(
            String paramString1,
            Map<String, String> paramMap,
            PermissionManager.CallBack paramCallBack,
            int paramInt,
            boolean paramBoolean,
            Activity paramActivity,
            String paramString,
            String methodName, String methodPath, String... paramVarArgs) {
        PmmReporter.reportToPmm(methodName, methodPath, paramVarArgs);
        PermissionManager.requestPermissionsWithScene(
                paramString1,
                paramMap,
                paramCallBack,
                paramInt,
                paramBoolean,
                paramActivity,
                paramString,
                paramVarArgs);
    }

    /**
     * Builds and sends the permission-request reports; being nested, it shares the outer TAG for
     * logging.
     */
    static class PmmReporter {
        /**
         * Mind the parameter mapping: wrappers pass methodName as className and methodPath as
         * method. The caller tag therefore holds methodName and the method_name tag holds
         * methodPath.
         */
        static void reportToPmm(
                String className, String method, String[] permissionList) {
            Logger.i(TAG, "[reportToPmm] entry");

            //flowControl ab an_permission_request_pmm_report_6110
            if (!AbTest.instance().isFlowControl("an_permission_request_pmm_report_6110", true)) {
                return;
            }

            // Both caller fields are required. If either is null or empty, nothing is reported
            // even when permissions are present.
            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(method)) {
                Logger.i(TAG, "[reportToPmm] className or methodName is null");
                return;
            }

            // A null or empty list sends nothing. Each non-empty entry yields its own report, so a
            // list of one permission, an empty string and null sends one report, while two
            // permission strings send two.
            if (permissionList != null && permissionList.length > 0) {
                for (String permission : permissionList) {
                    if (!TextUtils.isEmpty(permission)) {
                        // A fresh LinkedHashMap per permission keeps the tag order fixed and keeps
                        // values from one report out of the next.
                        Map<String, String> params = new LinkedHashMap<>();
                        NullSafeOps.safeMapPut(params, "request_permission", permission);
                        NullSafeOps.safeMapPut(params, "method_name", method);
                        NullSafeOps.safeMapPut(params, "caller", className);
                        // Tags every report with the name of the process that is making the
                        // request.
                        NullSafeOps.safeMapPut(params, "process", PddActivityThread.currentProcessName());
                        // All reports use the same fixed report id and differ only in their tag
                        // values.
                        CustomReport report = new CustomReport.CustomReportBuilder().setReportId(91111L).setTags(params).build();
                        ITracker.PMMReport().report(report);
                    }
                }
            }

        }
    }
}
