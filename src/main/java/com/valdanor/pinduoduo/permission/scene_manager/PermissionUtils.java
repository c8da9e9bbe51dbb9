/*
 * Decides whether a permission request for a scene may proceed by combining the system grant state
 * with the configured scene rules. checkPermission runs a fixed chain of stages: the system grant
 * through hasGrantedPermission, whether ScenePermissionConfig manages the permissions, whether the
 * scene lists them, whether their AB flags are on, and finally the per-scene switches from
 * ScenePermissionSwitchHelper. The first stage that fails decides the CheckResult code.
 * Configuration reads go through the ScenePermissionConfig singleton, and system checks use the
 * context from NewBaseApplication.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.permission.utils.PermissionAbFlags;
import com.valdanor.pinduoduo.permission.checker.PermissionCheckHelper;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.Arrays;
import java.util.List;

public class PermissionUtils {

    public static class CheckResult {
        public static int RESULT_NO_PERMISSION_CHECK = -999; // 当传入的权限不在预定义的权限中，直接放行
        public static int RESULT_SCENE_NOT_MATCHED = -998; // 当传入的权限在预定义的权限中，但未找到指定的scene，快速失败
        public static int RESULT_DENIED = -1; // 无权限
        public static int RESULT_GRANTED = 1; // 有权限
    }
    /**
     * 检查权限
     * @return -1 无权限 1 有权限 -998 scene未匹配 -999 不需要检查权限即放行
     */
    public static int checkPermission(PermissionSceneBuilder builder) {
        Logger.i("Pdd.ScenePermissionChecker","hasPermission.PermissionCheckBuilder@%s subScene:%s ,permissions:%s"
                ,NullSafeOps.safeObjectHashCode(builder)
                , builder.getScene()
                , Arrays.toString(builder.getPermissions())
        );
        // 检查builder中的permissions是否传入
        if (builder.getPermissions().length == 0 && !builder.isWriteStorage()) {
            Logger.i("Pdd.ScenePermissionChecker","hasPermission.PermissionCheckBuilder@%s context or permissions is empty"
                    ,NullSafeOps.safeObjectHashCode(builder));
            return PermissionUtils.CheckResult.RESULT_NO_PERMISSION_CHECK; // 不需要检查权限即放行
        }
        // 校验权限系统是否已允许本权限, 没允许直接返回无权限
        if (!hasGrantedPermission(builder.getPermissions())) {
            Logger.i("Pdd.ScenePermissionChecker","hasPermission.PermissionCheckBuilder@%s no permission",NullSafeOps.safeObjectHashCode(builder));
            return PermissionUtils.CheckResult.RESULT_DENIED; // 无权限
        }


        Pair<Boolean, Integer> classifyPair = classifyPermissions(builder.getPermissions());
        // When not every permission is managed, the second value of the pair is returned as-is; it
        // is either RESULT_GRANTED or RESULT_NO_PERMISSION_CHECK.
        if (!UnboxGuard.unboxBoolean(classifyPair.first)) {
            Logger.i("Pdd.ScenePermissionChecker","hasPermission.PermissionCheckBuilder@%s not all permission managed",NullSafeOps.safeObjectHashCode(builder));
            return UnboxGuard.unboxInt(classifyPair.second);
        }
        String scene = builder.getScene();
        // A managed permission requested without a scene cannot be matched against scene rules, so
        // it fails fast.
        if (scene == null) {
            Logger.i("Pdd.ScenePermissionChecker","hasPermission.PermissionCheckBuilder@%s scene is null",NullSafeOps.safeObjectHashCode(builder));
            return CheckResult.RESULT_SCENE_NOT_MATCHED;
        }
        if (!permissionsMatchScene(builder.getPermissions(), scene)) {
            Logger.i("Pdd.ScenePermissionChecker",
                    "hasPermission.PermissionCheckBuilder@%s permission:%s not matched scene:%s",
                    NullSafeOps.safeObjectHashCode(builder),
                    Arrays.asList(builder.getPermissions()),
                    scene);
            return CheckResult.RESULT_SCENE_NOT_MATCHED;
        }

        // If any permission's AB flag is off, the switches are not consulted and the result relies
        // on the system grant confirmed above.
        if (!allPermissionsEnabled(builder.getPermissions())) {
            Logger.i("Pdd.ScenePermissionChecker",
                    "hasPermission.PermissionCheckBuilder@%s not hit all permission:%s ab",
                    NullSafeOps.safeObjectHashCode(builder),
                    Arrays.asList(builder.getPermissions()));
            return CheckResult.RESULT_GRANTED;
        }
        if (!allSwitchesGranted(builder.getPermissions(), scene)) {
            Logger.i("Pdd.ScenePermissionChecker",
                    "hasPermission.PermissionCheckBuilder@%s permission:%s switch not all granted",
                    NullSafeOps.safeObjectHashCode(builder),
                    Arrays.asList(builder.getPermissions()));
            return CheckResult.RESULT_DENIED;
        }
        Logger.i("Pdd.ScenePermissionChecker",
                "hasPermission.PermissionCheckBuilder@%s permission:%s switch all granted",
                NullSafeOps.safeObjectHashCode(builder),
                Arrays.asList(builder.getPermissions()));
        return CheckResult.RESULT_GRANTED;
    }


    /**
     * Each native permission that maps to a permission id needs at least one switch on among that
     * id's scenes whose sub-scene list contains the requested scene. If no such scene exists, the
     * check fails; permissions with no id are skipped. Example: id camera has scenes [chat, live],
     * and both map to [chat_photo]; a request for chat_photo passes if either (camera, chat) or
     * (camera, live) is enabled.
     */
    static boolean allSwitchesGranted(
            @NonNull String[] permissions,
            String scene
    ) {
        for (String nativePermission : permissions) {
            String permissionId = ScenePermissionConfig.getInstance().findSceneByPermission(nativePermission);
            if (permissionId != null) {
                List<String> scenes = ScenePermissionConfig.getInstance().findScenesForSubScene(permissionId, scene);
                boolean hitSwitch = false;
                for (String possibleScene : scenes) {
                    if (possibleScene != null && ScenePermissionSwitchHelper.isPermissionEnabled(permissionId, possibleScene)) {
                        hitSwitch = true;
                    }
                }
                if (!hitSwitch) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This is stricter than allSwitchesGranted: a permission with no permission id fails here. The
     * requested scene must also be among the sub-scenes collected for that id when the config was
     * built.
     */
    static boolean permissionsMatchScene(@NonNull String[] permissions, String scene) {
        for (String it : permissions) {
            String permissionId = ScenePermissionConfig.getInstance().findSceneByPermission(it);
            if (permissionId == null) {
                return false;
            }
            if (!ScenePermissionConfig.getInstance().isPermissionInScene(scene, permissionId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On API 23+, each non-empty, non-exempt permission must be granted. Below 23, only camera,
     * audio recording and notifications are probed through PermissionCheckHelper, and any other
     * string passes.
     */
    static boolean hasGrantedPermission(@NonNull String[] permissions) {
        // From Android 12, a user may grant approximate location alone, so for the
        // coarse-plus-fine pair either grant is enough.
        if (isCoarseAndFineLocation(permissions)) {
            return anyPermissionGranted(permissions);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String it : permissions) {
                    if (PermissionUtils.isPermissionExempt(it)) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(it)
                            && SafeActivityManager.checkSelfPermission(NewBaseApplication
                            .getContext(), it)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            } else {
                for (String it : permissions) {
                    if (it == null) {
                        continue;
                    }
                    switch (it) {
                        case "android.permission.CAMERA":
                            if (!PermissionCheckHelper.hasCameraPermission()) {
                                return false;
                            }
                            break;
                        case "android.permission.RECORD_AUDIO":
                            if (!PermissionCheckHelper.hasAudioRecordPermission()) {
                                return false;
                            }
                            break;
                        case "android.permission.POST_NOTIFICATIONS":
                            if (!PermissionCheckHelper.isNotificationEnabled(NewBaseApplication
                                    .getContext())) {
                                return false;
                            }
                            break;
                    }
                }
            }
        }
        return true;
    }
    /**
     * @param permissions 权限列表
     * @return true：只含coarse、fine权限，false：含其他权限的组合
     */
    static boolean isCoarseAndFineLocation(@NonNull String[] permissions) {
        // This requires the app's minSdk and the device to both be at least Android 12 (S), and
        // the new-location-checker AB flag to be on.
        if (AppBuildConfig.minSdkLevel < Build.VERSION_CODES.S
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !PermissionAbFlags.isNewLocationCheckerEnabled()) {
            return false;
        }
        boolean hasCoarseLocation = false;
        boolean hasFineLocation = false;

        // The array must hold exactly two entries, one coarse and one fine. For example, [COARSE,
        // FINE] gives true, [FINE, FINE] gives false and [COARSE, FINE, CAMERA] gives false.
        if (permissions.length != 2) {
            return false;
        }
        for (String permission : permissions) {
            if (TextUtils.equals(permission, "android.permission.ACCESS_COARSE_LOCATION")) {
                hasCoarseLocation = true;
            }
            if (TextUtils.equals(permission, "android.permission.ACCESS_FINE_LOCATION")) {
                hasFineLocation = true;
            }
        }
        return hasCoarseLocation && hasFineLocation;
    }

    /**
     * 判断权限列表中是否有任一权限已授予
     * */
    static boolean anyPermissionGranted(@NonNull String[] permissions) {
        // Blank entries are ignored, and an empty array gives false.
        for (String permission : permissions) {
            if (!TextUtils.isEmpty(permission)
                    && SafeActivityManager.checkSelfPermission(NewBaseApplication
                    .getContext(), permission)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
    /**
     * 判断是否为无需系统校验的例外权限：
     * 1.通知已开启时的POST_NOTIFICATIONS
     * 2.系统版本低于29时的ACTIVITY_RECOGNITION
     * 3.THIRD_PART
     * @param permission     权限
     * @return 是否是例外权限
     */
    static boolean isPermissionExempt(String permission) {
        // POST_NOTIFICATIONS is exempt only while notifications are currently enabled; otherwise
        // it still goes through checkSelfPermission.
        if (NullSafeOps.safeStringEquals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
            return PermissionCheckHelper.isNotificationEnabled(NewBaseApplication.getContext());
        }
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q), so below that it is
        // exempt.
        if (NullSafeOps.safeStringEquals(Manifest.permission.ACTIVITY_RECOGNITION, permission)) {
          return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        }
        if (NullSafeOps.safeStringEquals("com.valdanor.pinduoduo.permission.THIRD_PART", permission)) {
            return true;
        }
        return false;
    }

    /**
     * 判断所有权限的AB是否均开启
     */
    private static boolean allPermissionsEnabled(String[] permissions) {
        // An empty array gives true, and a permission that maps to no permission id gives false
        // through isAbEnabled.
        for (String it : permissions) {
            if (!ScenePermissionConfig.getInstance().isAbEnabled(it)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断权限列表逻辑
     * @return Pair<第一个值表示是否权限皆在名单中, 第二个值表示需要返回的状态值（第一个值false时生效）>
     */
    private static Pair<Boolean, Integer> classifyPermissions(String[] permissions) {
        boolean containsAll = true;
        boolean containsAny = true;

        // 是否存在空权限，存在时直接返回
        boolean hasUnmanaged = false;

        for (String permission : permissions) {
            if (permission == null || TextUtils.isEmpty(permission)) {
                hasUnmanaged = true;
                break;
            }
            // 未包含的权限即表示未纳入管控
            if (!ScenePermissionConfig.getInstance().containsPermission(permission) && containsAll) {
                containsAll = false;
            }
            if (containsAll && containsAny) {
                containsAny = false;
            }
        }
        if (hasUnmanaged) {
            return new Pair<>(false, CheckResult.RESULT_NO_PERMISSION_CHECK);
        } else {
            if (containsAll) {
                return new Pair<>(true, CheckResult.RESULT_GRANTED);
            }
            if (containsAny) {
                return new Pair<>(false, CheckResult.RESULT_GRANTED);
            } else {
                return new Pair<>(false, CheckResult.RESULT_NO_PERMISSION_CHECK);
            }
        }
    }
}
