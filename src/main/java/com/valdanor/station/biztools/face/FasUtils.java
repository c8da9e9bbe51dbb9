/*
 * Wires the face anti-spoofing feature into the app and starts a single face check.
 * registerFaceAntiJni registers FaceAntiProvider as the library config only when the native
 * session class registers first; that config supplies FaceAntiModel and, through it, the network
 * and upload path. startFaceAuth starts detection for the phone-binding scene with the given
 * ticket and reduces every outcome to one boolean callback. Along the way, a camera-permission
 * handler and a dialog parser adjust the library's UI behavior.
 */
package com.valdanor.station.biztools.face;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.valdanor.almighty.ai.download.AiModelManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.baseui.FaceAuthManager;
import com.valdanor.pinduoduo.baseui.FaceDetectConfig;
import com.valdanor.pinduoduo.baseui.listener.CameraPermissionHandler;
import com.valdanor.pinduoduo.baseui.listener.DialogInfoParser;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.CompletionCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.DetectCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.FaceDialogInfo;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofingSessionJni;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.uikit.util.PermissionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 人脸识别封装调用
 */
public class FasUtils {

    public static void registerFaceAntiJni(){
        // The provider class is registered only when the JNI registration returns true; otherwise
        // only an error is logged.
        if (AiModelManager.registerAiJni("face_anti_spoofing", FaceAntiSpoofingSessionJni.class)) {
            FaceAuthManager.registerConfig(FaceAntiProvider.class);
        } else {
            Logger.e("FasUtils", "AlmightyAIModelManager addAiJni failed");
        }
    }

    /**
     * The callback receives the library's success flag on a result and false on any error; the
     * result page is hidden and retries are enabled.
     */
    public static void startFaceAuth(Activity activity, String ticket, BooleanCallback<Boolean> callback) {
        Map<String, Object> queryParams = new HashMap();
        NullSafeOps.safeMapPut(queryParams, "ticket", ticket);
        FaceAuthManager.getInstance().startDetect(activity, new FaceDetectConfig.Builder().scene("mc_station_binding_phone")
                .extraParams(queryParams).showResultPage(false).enableRetry(true).detectCallback(new DetectCallback() {
                    @Override
                    public void onResult(int code, String identificationId, boolean success) {
                        callback.onCallback(success);
                    }

                    @Override
                    public void onError(int code, String successId) {
                        callback.onCallback(false);
                    }
                }).permissionHandler(new CameraPermissionHandler() {
                    @Override
                    public void requestCameraPermission(Fragment fragment, CompletionCallback callback) {
                        boolean hasCamera = PermissionUtils.hasCameraPermission();
                        if (hasCamera) {
                            if (callback != null) {
                                callback.onFinish();
                            }
                        } else {
                            // Asks for location and camera together; onFinish is called on both
                            // success and failure, so detection moves on either way, and the
                            // permission outcome itself is not passed along.
                            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                                @Override
                                public void onSuccessCallBack() {
                                    Logger.i("FasUtils", "request permission success");
                                    if (callback != null) {
                                        callback.onFinish();
                                    }
                                }

                                @Override
                                public void onFailedCallBack() {
                                    Logger.i("FasUtils", "request permission fail");
                                    if (callback != null) {
                                        callback.onFinish();
                                    }
                                }
                            });
                        }
                    }
                }).dialogInfoParser(new DialogInfoParser() {
                    @Override
                    public FaceDialogInfo parseDialogInfo(FaceDialogInfo dialogInfo) {
                        // Replaces the title for codes 20013 and 20008 with fixed texts about the
                        // camera failing to open and the system being busy; other codes and a null
                        // dialog pass through unchanged.
                        if (dialogInfo != null) {
                            if (dialogInfo.code == 20013) {
                                dialogInfo.title = "相机打开失败，请换设备再试";
                            }
                            if (dialogInfo.code == 20008) {
                                dialogInfo.title = "当前系统繁忙，请稍后再试";
                            }
                        }
                        return dialogInfo;
                    }
                }).build());
    }
}
