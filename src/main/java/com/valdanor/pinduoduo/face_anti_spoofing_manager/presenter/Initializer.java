/*
 * Brings the flow to the point where detection can start. start picks the first pending step from
 * the shared config flags: camera permission when not active, opening the camera when the model is
 * not ready, or fetching digest info directly. The SDK hooks onActive, onFaceAlgorithmReady and
 * the failure methods move the chain on or stop it, and onFaceAlgorithmReady fetches digest info
 * only when config.active is set. Digest info is requested through the AntiSpoofingModel. On
 * success it goes to InitCallback.onInitSuccess together with the video-mode flag.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ApiCredentials;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.CompletionCallback;
import com.valdanor.pinduoduo.faceantispoofing.detect.ThreadUtils2;
import com.valdanor.station.R;

import java.util.HashMap;

public class Initializer extends BasePresenter {
    /**
     * Records whether start skipped the permission step; fetchDigestInfo notifies the view first
     * only in that case.
     */
    private boolean cameraReady;

    public Initializer(PresenterConfig config, InitCallback callback) {
        super(config, callback);
    }

    @Override
    protected String getTag() {
        return "FaceAntiSpoofing.Initializer";
    }

    public void start() {
        // Cleared so that a previous run's action type is not sent before a new digest sets it.
        config.lastActionType = -1;
        if (!config.active) {
            cameraReady = false;
            requestPermission();
        } else if (!config.modelReady) {
            cameraReady = true;
            initSdk();
        } else {
            cameraReady = true;
            fetchDigestInfo();
        }
    }

    public void onActive() {
        config.active = true;
        if (this.listener != null) {
            this.listener.onDone();
        }
    }

    public void onCameraOpenFail(int status) {
        if (listener != null) {
            listener.onProgress(status);
        }
        // The listener gets the status at once, while the CAMERA_OPEN_FAIL dialog is posted to the
        // main thread.
        ThreadUtils2.postToMain(this.getTag() + "#onCameraOpenFail", this::showCameraError);
    }

    public void onModelDownload() {
        Logger.i("FaceAntiSpoofing.Initializer", "[onModelDownload]");
    }

    public void onFaceAlgorithmReady() {
        // modelReady guards the onStart notification, so repeated ready events notify the listener
        // only once.
        if (!config.modelReady) {
            if (listener != null) {
                listener.onStart();
            }
            config.modelReady = true;
        }
        if (config.active) {
            fetchDigestInfo();
        } else {
            Logger.i("FaceAntiSpoofing.Initializer", "[onFaceAlgorithmReady] fragment is not active");
        }
    }

    public void onFaceAlgorithmFail(String str, int oops) {
        if (listener != null) {
            listener.onError(str, oops);
        }
        // As with camera failure, the listener is told directly and the MODEL_INIT_ERROR dialog is
        // posted to the main thread.
        ThreadUtils2.postToMain(this.getTag() + "#onFaceAlgorithmFail", this::showModelError);
    }

    private void requestPermission() {
        config.view.requestCameraPermission(new CompletionCallback() {
            @Override
            public void onFinish() {
                Initializer.this.onPermissionGranted();
            }
        });
    }

    private void onPermissionGranted() {
        Logger.i("FaceAntiSpoofing.Initializer", "permission granted");
        // An empty appId ends the flow with SYSTEM_ERROR instead of opening the camera.
        if (TextUtils.isEmpty(appId)) {
            Logger.i("FaceAntiSpoofing.Initializer", "[requestPermissionSuccess] face app id is empty");
            if (callback != null) {
                callback.handleCallbackFailed(ErrorCode.SYSTEM_ERROR);
            }

        } else {
            config.view.onPermissionGranted();
            this.initSdk();
        }
    }

    private void initSdk() {
        // After release the camera is not opened.
        if (callback == null) return;
        faceSdk.openCamera();
    }

    private void fetchDigestInfo() {
        if (cameraReady) {
            config.view.onDigestInfoObtained();
        }
        ApiCredentials credentials = new ApiCredentials();
        credentials.accessKey = getTicket();
        credentials.secretKey = params.getSceneCode();
        credentials.signature = (String) NullSafeOps.safeMapGet(params.getExtraParams(), "process_id");
        HashMap<String, Object> map = new HashMap<>();
        // Model version 3 is sent when the FasCallback is active and 2 otherwise, the same rule
        // ResultChecker uses in its request.
        boolean activeNotify = config.listener != null && config.listener.isActive();
        int version = activeNotify ? 3 : 2;
        NullSafeOps.safeMapPut(map, "face_detection_model_version", version);
        // process_id is forwarded only when the extra params hold a non-empty one. The map is then
        // serialized to JSON and sent as the credentials' nonce.
        if (!TextUtils.isEmpty(credentials.signature)) {
            NullSafeOps.safeMapPut(map, "process_id", credentials.signature);
        }
        credentials.nonce = JSONFormatUtils.toJson(map);
        // The answer arrives later through onDigestInfo, where null means the request failed.
        settings.requestDigestInfo(credentials, info -> onDigestInfo(info));
    }

    private void onDigestInfo(DigestInfo info) {
        if (info != null) {
            Logger.i("FaceAntiSpoofing.Initializer", "[requestDigestInfo] get digest success");
            if (callback != null) {
                // These values are stored in the shared config for ResultChecker, which sends
                // lastActionType and sends minFaceRatio only when it lies between 0 and 1.
                config.lastActionType = info.getLastLivenessActionType();
                config.minFaceRatio = info.suggestMinFaceRatio;
                // livenessType 3 sets video mode, which is passed both to onInitSuccess and to the
                // countdown.
                boolean videoMode = info.livenessType == 3;
                ((InitCallback) callback).onInitSuccess(info, videoMode);
                config.view.startCountDown(videoMode);
                config.view.showPrompt(R.string.face_anti_spoofing_state_prompt_face_to_center);
                // The person's name is shown only when it is non-empty and upload is enabled in
                // the params.
                if (!TextUtils.isEmpty(info.personName) && config.params.isUploadEnabled()) {
                    config.view.onRealNameObtained(info.personName);
                }
            }
        } else {
            Logger.i("FaceAntiSpoofing.Initializer", "[requestDigestInfo] get digest info exception");
            // On failure the listener is asked to retry and the callback gets
            // GET_DIGEST_INFO_ERROR. After release only the listener part is skipped as well.
            if (listener != null) {
                listener.onRetry();
            }
            if (callback != null) {
                callback.handleCallbackFailed(ErrorCode.GET_DIGEST_INFO_ERROR);
            }
        }
    }

    private void showModelError() {
        if (callback != null) {
            callback.handleShowDialog(20001, ErrorCode.MODEL_INIT_ERROR);
        }
    }

    private void showCameraError() {
        if (callback != null) {
            callback.handleShowDialog(20013, ErrorCode.CAMERA_OPEN_FAIL);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public interface InitCallback extends PresenterCallback {
        void onInitSuccess(DigestInfo info, boolean video);
    }
}
