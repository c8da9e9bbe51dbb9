/*
 * Mutable state shared by the presenters of one session. One instance is passed to each presenter,
 * which reads its SDK, view and params and writes back flags and counters: active, modelReady,
 * detectEnabled, totalCount and remainingCount, lastActionType and minFaceRatio. Later presenters
 * in the flow rely on these values.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.FasCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FasUiListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.DetectConfig;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.AntiSpoofingModel;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.ServiceLocator;
import com.valdanor.pinduoduo.faceantispoofing.FaceAntiSpoofingBaseSdk;

public class PresenterConfig {
    public final String appId;
    public final FaceAntiSpoofingBaseSdk faceSdk;
    public final DetectConfig params;
    /**
     * Taken from the ServiceLocator singleton when the config is created.
     */
    public final AntiSpoofingModel settings = ServiceLocator.getInstance().getModel();
    public FasUiListener view;
    public FasCallback listener;
    public boolean active;
    public boolean modelReady;
    public boolean forceVerify;
    public boolean detectEnabled;
    /**
     * Start at the action count and the max retries. FaceDetector.handleFailure lowers both, and
     * finishDetect restores only remainingCount.
     */
    public int totalCount;
    public int remainingCount;
    public String flowId;
    /**
     * Stays -1 until Initializer stores the digest's last liveness action type.
     */
    public int lastActionType = -1;
    public float minFaceRatio = 0;

    public PresenterConfig(FaceAntiSpoofingBaseSdk sdk, FasUiListener view, FasCallback listener, DetectConfig params) {
        this.params = params;
        this.appId = params.getSceneCode();
        this.totalCount = params.getActionCount();
        this.remainingCount = params.getMaxRetries();
        this.faceSdk = sdk;
        this.view = view;
        this.listener = listener;
    }
}
