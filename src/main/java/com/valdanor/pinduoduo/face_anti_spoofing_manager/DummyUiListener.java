/*
 * Implements every FasUiListener callback as a no-op that only writes the method name to an info
 * log under one fixed tag, ignoring all arguments. FasManager installs it in place of the real UI
 * listener during ON_DESTROY, so UI calls that arrive after the screen is gone are logged instead
 * of reaching views.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.service.CompletionCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.FaceDialogInfo;

public class DummyUiListener implements FasUiListener {

    private void log(String s) {
        Logger.i("FaceAntiSpoofing.DummyCallback", s);
    }

    /**
     * The CompletionCallback passed in is never invoked, so nothing is ever reported back through
     * it.
     */
    @Override
    public void requestCameraPermission(CompletionCallback callback) {
        log("requestCameraPermission");
    }

    @Override
    public void onPermissionGranted() {
        log("onPermissionGranted");
    }

    @Override
    public void onRealNameObtained(String realName) {
        log("onRealNameObtained");
    }

    @Override
    public void showPrompt(int type) {
        log("showPrompt");
    }

    @Override
    public void startCountDown(boolean forward) {
        log("startCountDown");
    }

    @Override
    public void onFasComplete() {
        log("onFasComplete");
    }

    @Override
    public void onDigestInfoObtained() {
        log("onDigestInfoObtained");
    }

    @Override
    public void setBgColor(String color, float brightness) {
        log("setBgColor");
    }

    @Override
    public void setBgColorWithAnim(String color, String preColor, float brightness) {
        log("setBgColorWithAnim");
    }

    @Override
    public void startProgress(int duration) {
        log("startProgress");
    }

    @Override
    public void stopProgress() {
        log("stopProgress");
    }

    @Override
    public void showDialog(FaceDialogInfo info) {
        log("showDialog");
    }
}
