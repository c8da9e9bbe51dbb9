/*
 * Wraps the permission library's scene requester for the "station" scene. The check helpers build
 * a PermissionSceneBuilder and compare the outcome with RESULT_GRANTED. The request helpers pass
 * through SafeInvoker.acceptOnUiThread and then build a PermissionRequestBuilder whose boolean
 * result is mapped onto the onSuccessCallBack or onFailedCallBack of PermissionManager.CallBack.
 * requestLocationAndCamera chains three steps: a location request, then camera if it is not yet
 * granted, then storage through dispatchPermissionResult, and the caller hears success only when
 * camera and storage both end up granted.
 */
package com.valdanor.station.uikit.util;

import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.permission.scene_manager.PermissionRequestBuilder;
import com.valdanor.pinduoduo.permission.scene_manager.PermissionSceneBuilder;
import com.valdanor.pinduoduo.permission.scene_manager.ScenePermissionRequester;
import com.valdanor.pinduoduo.permission.scene_manager.PermissionCallback;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.location.LocationUtils;
import com.valdanor.station.util.PageStackManager;

/**
 * 权限申请与检查工具
 */
public class PermissionUtils {

    /**
     * 请求定位与相机权限，之后检查存储权限
     * @param callback 权限回调
     */
    public static void requestLocationAndCamera(final PermissionManager.CallBack callback) {
        // The request is made on PageStackManager's current top activity; the granted value is not
        // consulted, so the camera step runs whether or not location was allowed.
        LocationUtils.requestLocation(PageStackManager.getInstance().getTopActivity(), "", new ValueConsumer<Boolean>() {
            @Override
            public void accept(Boolean granted) {
                handleLocationResult(granted);
            }

            public void handleLocationResult(Boolean result) {
                // When camera is already granted no request is made, and the storage step runs
                // directly with true.
                if (!PermissionUtils.hasCameraPermission()) {
                    // useDefaultRefuse is true, which requestPermissionsInternal maps to
                    // RefuseMode.MODE_DEFAULT; either outcome moves on to the storage step,
                    // carrying the camera result.
                    PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onFailedCallBack() {
                            dispatchPermissionResult(false, callback);
                        }

                        @Override
                        public void onSuccessCallBack() {
                            dispatchPermissionResult(true, callback);
                        }
                    }, true, "android.permission.CAMERA");
                } else {
                        dispatchPermissionResult(true, callback);
                }
            }
        });
    }

    /**
     * 汇总相机与存储权限结果
     * @param cameraGranted 是否已授予相机权限
     * @param callback 汇总结果回调
     */
    public static void dispatchPermissionResult(final boolean cameraGranted, final PermissionManager.CallBack callback) {
        // Storage is checked with write included (read plus write); when both are held the camera
        // result alone decides, e.g. cameraGranted false with storage held still reports failure.
        if (!PermissionUtils.hasStationPermissions(true)) {
            // Requests read and write storage in default refuse mode; a storage denial reports
            // failure even when camera was granted, while storage success defers to cameraGranted.
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    if (cameraGranted) {
                        callback.onSuccessCallBack();
                    } else {
                        callback.onFailedCallBack();
                    }
                }

                @Override
                public void onFailedCallBack() {
                    callback.onFailedCallBack();
                }
            }, true, true);
        } else {
            if (cameraGranted) {
                callback.onSuccessCallBack();
            } else {
                callback.onFailedCallBack();
            }
        }
    }

    /**
     * 申请权限（底层统一入口）
     * @param callback 申请结果回调
     * @param scene 申请场景
     * @param useDefaultRefuse 是否使用默认拒绝模式
     * @param permission 权限
     */
    public static void requestPermissions(final PermissionManager.CallBack callback, final String scene, final boolean useDefaultRefuse, final String permission) {
        // Goes through SafeInvoker.acceptOnUiThread with the caller's callback; the callback the
        // consumer receives is the one requestPermissionsInternal reports to, and only one
        // permission string is requested per call.
        SafeInvoker.acceptOnUiThread(callback, new ValueConsumer<PermissionManager.CallBack>() {
            @Override
            public void accept(PermissionManager.CallBack safeCallback) {
                PermissionUtils.requestPermissionsInternal(permission, useDefaultRefuse, scene, safeCallback);
            }
        });
    }

    /**
     * 指定场景为 station 的权限申请封装
     */
    public static void requestStationPermissions(final PermissionManager.CallBack callback, final boolean useDefaultRefuse, final String permission) {
        // Pins the scene to "station", the same scene the has*Permission checks use.
        PermissionUtils.requestPermissions(callback, "station", useDefaultRefuse, permission);
    }

    /**
     * 申请存储相关权限（读/写）
     * @param callback 申请结果回调
     * @param useDefaultRefuse 是否使用默认拒绝模式
     * @param writeStorage 是否包含写权限
     */
    public static void requestStorage(final PermissionManager.CallBack callback, final boolean useDefaultRefuse, final boolean writeStorage) {
        // Same SafeInvoker hand-off as requestPermissions, ending in requestStorageScene.
        SafeInvoker.acceptOnUiThread(callback, new ValueConsumer<PermissionManager.CallBack>() {
            @Override
            public void accept(final PermissionManager.CallBack safeCallback) {
                PermissionUtils.requestStorageScene(useDefaultRefuse, writeStorage, safeCallback);
            }
        });
    }

    /**
     * station 场景基础存储权限检查
     */
    public static boolean hasStationPermissions(final boolean writeStorage) {
        // With writeStorage true, both write and read must be granted; with false, only read is
        // checked.
        if (writeStorage) {
            return com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.checkPermission(PermissionSceneBuilder.create().setScene("station").setWriteStorage().setReadStorage()) == com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.CheckResult.RESULT_GRANTED;
        } else {
            return com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.checkPermission(PermissionSceneBuilder.create().setScene("station").setReadStorage()) == com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.CheckResult.RESULT_GRANTED;
        }
    }

    /**
     * station 场景是否已经授权相机权限
     */
    public static boolean hasCameraPermission() {
        // Each single-permission check builds a fresh "station" scene with one Android permission
        // string and is true only for RESULT_GRANTED; any other CheckResult counts as not granted.
        return com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.checkPermission(PermissionSceneBuilder.create().setScene("station").setPermissions("android.permission.CAMERA")) == com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.CheckResult.RESULT_GRANTED;
    }

    /**
     * station 场景是否已经授权定位权限
     */
    public static boolean hasLocationPermission() {
        return com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.checkPermission(PermissionSceneBuilder.create().setScene("station").setPermissions("android.permission.ACCESS_FINE_LOCATION")) == com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.CheckResult.RESULT_GRANTED;
    }

    /**
     * station 场景是否已经授权读取通讯录权限
     */
    public static boolean hasContactsPermission() {
        return com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.checkPermission(PermissionSceneBuilder.create().setScene("station").setPermissions("android.permission.READ_CONTACTS")) == com.valdanor.pinduoduo.permission.scene_manager.PermissionUtils.CheckResult.RESULT_GRANTED;
    }

    /**
     * 申请存储权限（station 场景）
     * @param useDefaultRefuse 是否使用默认拒绝模式
     * @param writeStorage 是否包含写权限
     * @param callback 申请结果回调
     */
    private static void requestStorageScene(final boolean useDefaultRefuse, final boolean writeStorage, final PermissionManager.CallBack callback) {
        // useDefaultRefuse picks RefuseMode.MODE_DEFAULT when true and MODE_CALLBACK_FAIL when
        // false; the boolean from PermissionCallback becomes onSuccessCallBack or onFailedCallBack
        // on the passed callback.
        PermissionRequestBuilder builder = PermissionRequestBuilder.build()
            .refuseMode(useDefaultRefuse ? ScenePermissionRequester.RefuseMode.MODE_DEFAULT : ScenePermissionRequester.RefuseMode.MODE_CALLBACK_FAIL)
            .scene("station")
            .callback(new PermissionCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        callback.onSuccessCallBack();
                    } else {
                        callback.onFailedCallBack();
                    }
                }
            });
        // Read storage is always requested, and write is added only when writeStorage is true,
        // matching hasStationPermissions(true), which checks both.
        builder.readStorage();
        if (writeStorage) {
            builder.writeStorage();
        }
        // The request is sent only after every permission has been added to the builder.
        ScenePermissionRequester.requestPermission(builder);
    }

    /**
     * 申请权限（底层统一入口）
     * @param permission 权限
     * @param useDefaultRefuse 是否使用默认拒绝模式
     * @param scene 申请场景
     * @param callback 申请结果回调
     */
    private static void requestPermissionsInternal(final String permission, final boolean useDefaultRefuse, final String scene, final PermissionManager.CallBack callback) {
        // Same refuse-mode choice and result mapping as requestStorageScene, but for one
        // permission string and the scene the caller passes.
        ScenePermissionRequester.requestPermission(PermissionRequestBuilder.build().
            permissions(permission).
            refuseMode(useDefaultRefuse ? ScenePermissionRequester.RefuseMode.MODE_DEFAULT : ScenePermissionRequester.RefuseMode.MODE_CALLBACK_FAIL).
            scene(scene).
            callback(
                new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            callback.onSuccessCallBack();
                        } else {
                            callback.onFailedCallBack();
                        }
                    }
                }));
    }


}
