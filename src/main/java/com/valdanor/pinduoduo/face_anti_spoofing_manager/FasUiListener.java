/*
 * Callbacks from the detection flow to the screen: permission requests, prompts, countdown and
 * progress, background color changes with optional animation, and dialogs. FasManager posts
 * showDialog to the main thread and replaces the listener with DummyUiListener once destroyed.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.CompletionCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.FaceDialogInfo;

public interface FasUiListener {
    void requestCameraPermission(CompletionCallback callback);

    void onPermissionGranted();

    void onRealNameObtained(String realName);

    void showPrompt(int type);

    void startCountDown(boolean forward);

    void onFasComplete();

    void onDigestInfoObtained();

    void setBgColor(String color, float brightness);

    void setBgColorWithAnim(String color, String preColor, float brightness);

    void startProgress(int duration);

    void stopProgress();

    void showDialog(FaceDialogInfo info);
}
