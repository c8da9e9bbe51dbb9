// Stand-in for the face SDK's UI layer (see FaceAuthManager): the settings of one liveness check.
package com.valdanor.pinduoduo.baseui;

import com.valdanor.pinduoduo.baseui.listener.CameraPermissionHandler;
import com.valdanor.pinduoduo.baseui.listener.DialogInfoParser;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.DetectCallback;

import java.util.Map;

public class FaceDetectConfig {

    private final String scene;
    private final Map<String, Object> extraParams;
    private final boolean showResultPage;
    private final boolean enableRetry;
    private final DetectCallback detectCallback;
    private final CameraPermissionHandler permissionHandler;
    private final DialogInfoParser dialogInfoParser;

    private FaceDetectConfig(Builder builder) {
        this.scene = builder.scene;
        this.extraParams = builder.extraParams;
        this.showResultPage = builder.showResultPage;
        this.enableRetry = builder.enableRetry;
        this.detectCallback = builder.detectCallback;
        this.permissionHandler = builder.permissionHandler;
        this.dialogInfoParser = builder.dialogInfoParser;
    }

    public String getScene() {
        return scene;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public boolean isShowResultPage() {
        return showResultPage;
    }

    public boolean isEnableRetry() {
        return enableRetry;
    }

    public DetectCallback getDetectCallback() {
        return detectCallback;
    }

    public CameraPermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    public DialogInfoParser getDialogInfoParser() {
        return dialogInfoParser;
    }

    public static class Builder {
        private String scene;
        private Map<String, Object> extraParams;
        private boolean showResultPage = true;
        private boolean enableRetry;
        private DetectCallback detectCallback;
        private CameraPermissionHandler permissionHandler;
        private DialogInfoParser dialogInfoParser;

        public Builder scene(String scene) {
            this.scene = scene;
            return this;
        }

        public Builder extraParams(Map<String, Object> extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public Builder showResultPage(boolean showResultPage) {
            this.showResultPage = showResultPage;
            return this;
        }

        public Builder enableRetry(boolean enableRetry) {
            this.enableRetry = enableRetry;
            return this;
        }

        public Builder detectCallback(DetectCallback detectCallback) {
            this.detectCallback = detectCallback;
            return this;
        }

        public Builder permissionHandler(CameraPermissionHandler permissionHandler) {
            this.permissionHandler = permissionHandler;
            return this;
        }

        public Builder dialogInfoParser(DialogInfoParser dialogInfoParser) {
            this.dialogInfoParser = dialogInfoParser;
            return this;
        }

        public FaceDetectConfig build() {
            return new FaceDetectConfig(this);
        }
    }
}
