/*
 * Decides whether storage read or write access is granted and issues the matching runtime
 * permission request, choosing by device API level and the app's target SDK. Below API 23, checks
 * return true and requests fire the success callback directly. With target SDK 33 or higher on an
 * API 33+ device, a type or scene string selects a set of media permissions. Otherwise the
 * write/read external storage pair is used. Checks and requests both go through PermissionManager.
 */
package com.valdanor.pinduoduo.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.melvetor.android.common.build.AppBuildInfo;
import com.valdanor.pinduoduo.permission.utils.PermissionAbFlags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理Android 13 存储权限适配
 */
public class ReadStoragePerAdapter {

    /**
     * 判断读存储权限，targetSdk 33及以上按类型判断媒体权限
     *
     * @return if false need request
     */
    static boolean isReadStorageGranted(Context context, @ReadStoragePerType String type) {
        // Android 6之前不需要请求
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // With target SDK 33 or higher the answer depends on the type string. The helper still
        // checks READ_EXTERNAL_STORAGE on devices below API 33, so the type only matters on API
        // 33+.
        if (AppBuildInfo.targetSdkVersion >= 33) {
            return isMediaPermissionGranted(context, type);
        }
        // return 需要申请的，取反得到已经有权限的
        return !PermissionManager.needRequestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void requestReadStorage(PermissionManager.CallBack paramCallBack, PermissionManager.BooleanCallBack booleanCallBack, boolean paramBoolean, String scene) {
        // Read-only entry point that reuses the combined path with empty text arguments. On API
        // 33+ the scene string chooses which media permissions are requested; older targets still
        // request both write and read.
        ReadStoragePerAdapter.requestWriteAndReadStorage("", "", "", paramCallBack, booleanCallBack, paramBoolean, scene);
    }

    static void requestWriteAndReadStorage(String paramString1,
                                           String paramString2,
                                           String paramString3,
                                           PermissionManager.CallBack paramCallBack,
                                           final PermissionManager.BooleanCallBack booleanCallBack,
                                           boolean paramBoolean, String scene) {
        // Android 6之前不需要请求
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The callback fires here and execution returns, so no request is made on such
            // devices.
            ReadStoragePerAdapter.invokeCallBack(paramCallBack, true);
            return;
        }

        //Android 13 之后需要分开请求
        if (AppBuildInfo.targetSdkVersion >= 33) {
            // requestMediaPermissions checks the device level again. Below API 33 it requests the
            // same write-and-read pair as the else branch.
            ReadStoragePerAdapter.requestMediaPermissions(paramString1, paramString2, paramString3, paramCallBack, booleanCallBack, paramBoolean, scene);
        } else {
            // Targets below 33 always ask for write and read together under request code 5, with
            // no map argument.
            PermissionManager.requestPermissions(paramString1, paramString2, paramString3, null,
                    paramCallBack, booleanCallBack, 5,
                    paramBoolean,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    /**
     * 判断写存储权限，targetSdk 33及以上、系统Android13及以上且开关开启时直接返回true
     *
     * @return if false need request
     */
    static boolean isWriteStorageGranted(Context context) {
        // Android 6之前不需要请求
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // All of these must hold to skip the write check. For example, target 33 on an API 32
        // device, or either case with the flag off, falls through to the WRITE_EXTERNAL_STORAGE
        // check.
        if (AppBuildInfo.targetSdkVersion >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionAbFlags.isStorageWriteEnabled()) {
                return true;
            }
        }

        return !PermissionManager.needRequestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    static void requestStoragePermissions(PermissionManager.CallBack paramCallBack) {
        // Android 6之前不需要请求
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // As in requestWriteAndReadStorage, the callback fires and execution returns here, so
            // no request is made.
            ReadStoragePerAdapter.invokeCallBack(paramCallBack, true);
            return;
        }
        // Same split as requestWriteAndReadStorage, but with no scene, so API 33+ requests all
        // three media permissions.
        if (AppBuildInfo.targetSdkVersion >= 33) {
            ReadStoragePerAdapter.requestMediaPermissionsDefault(paramCallBack);
        } else {
            PermissionManager.requestPermissions(paramCallBack, 5,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    });
        }
    }

    /**
     * needRequestPermission answers whether a request is still needed, so each branch negates it
     * to answer whether access is granted.
     */
    private static boolean isMediaPermissionGranted(Context context, @ReadStoragePerType String type) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result = PermissionManager.needRequestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            return !result;
        } else {
            // A null type becomes an empty string because switching on a null String throws
            // NullPointerException. The empty string then lands in the default branch.
            switch (type == null ? "" : type) {
                case "xunmeng.permission.READ_EXTERNAL_ALL":
                    result = PermissionManager.needRequestPermission(context,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO);
                    break;
                case "xunmeng.permission.READ_EXTERNAL_IMAGES_AND_VIDEO":
                    result = PermissionManager.needRequestPermission(context,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO);
                    break;
                case "xunmeng.permission.READ_EXTERNAL_AUDIO":
                    result = PermissionManager.needRequestPermission(context,
                            Manifest.permission.READ_MEDIA_AUDIO);
                    break;
                // An unknown or null type returns false, which callers read as not granted and
                // therefore as needing a request.
                default:
                    return false;
            }
            return !result;
        }
    }

    /**
     * Uses the same three type strings as isMediaPermissionGranted, with request codes 11, 9 and
     * 10. A check and its later request stay in step only while both switches keep the same cases.
     */
    private static void requestMediaPermissions(
            String paramString1, String paramString2, String paramString3,
            PermissionManager.CallBack paramCallBack,
            PermissionManager.BooleanCallBack booleanCallBack,
            boolean paramBoolean, String scene
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.requestPermissions(paramString1, paramString2, paramString3, null,
                    paramCallBack, booleanCallBack, 5,
                    paramBoolean,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        } else {
            switch (scene == null ? "" : scene) {
                case "xunmeng.permission.READ_EXTERNAL_ALL":
                    PermissionManager.requestPermissions(paramString1, paramString2, paramString3, null,
                            paramCallBack, booleanCallBack, 11,
                            paramBoolean,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO});
                    break;
                case "xunmeng.permission.READ_EXTERNAL_IMAGES_AND_VIDEO":
                    PermissionManager.requestPermissions(paramString1, paramString2, paramString3, null,
                            paramCallBack, booleanCallBack, 9,
                            paramBoolean,
                            new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO});
                    break;
                case "xunmeng.permission.READ_EXTERNAL_AUDIO":
                    PermissionManager.requestPermissions(paramString1, paramString2, paramString3, null,
                            paramCallBack, booleanCallBack, 10,
                            paramBoolean,
                            new String[]{Manifest.permission.READ_MEDIA_AUDIO});
                    break;
                // An unrecognized or null scene issues no request and invokes neither callback.
                default:
            }
        }
    }

    /**
     * Plain-callback variant: request code 5 for write and read below API 33, and code 11 for all
     * three media permissions on API 33+.
     */
    private static void requestMediaPermissionsDefault(PermissionManager.CallBack paramCallBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.requestPermissions(paramCallBack, 5,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        } else {
            PermissionManager.requestPermissions(paramCallBack, 11,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO});
        }
    }

    /**
     * A null callback is ignored. Within this class it is only called with true, on devices below
     * API 23.
     */
    private static void invokeCallBack(PermissionManager.CallBack paramCallBack, boolean result) {
        if (paramCallBack != null) {
            if (result) {
                paramCallBack.onSuccessCallBack();
            } else {
                paramCallBack.onFailedCallBack();
            }
        }
    }


    /**
     * Kept only in source and allowed only on parameters, so it marks the type and scene string
     * parameters without any runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    public @interface ReadStoragePerType {
    }
}
