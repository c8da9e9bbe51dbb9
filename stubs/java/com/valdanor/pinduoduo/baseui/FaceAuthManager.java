// Stand-in for the face SDK's UI layer (baseui: the liveness check screen on the face anti-spoofing
// engine, whose native model is not in this build). A check answers at once through the config's
// callback with the model error, as the SDK does when its engine cannot start.
package com.valdanor.pinduoduo.baseui;

import android.app.Activity;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;

public class FaceAuthManager {

    private static final FaceAuthManager INSTANCE = new FaceAuthManager();
    private static Class<?> configProvider;

    public static FaceAuthManager getInstance() {
        return INSTANCE;
    }

    /** The app's config provider class for the checks. */
    public static void registerConfig(Class<?> provider) {
        configProvider = provider;
    }

    public void startDetect(Activity activity, FaceDetectConfig config) {
        if (config == null || config.getDetectCallback() == null) {
            return;
        }
        config.getDetectCallback().onError(ErrorCode.MODEL_INIT_ERROR.getCode(), ErrorCode.MODEL_INIT_ERROR.getMessage());
    }
}
