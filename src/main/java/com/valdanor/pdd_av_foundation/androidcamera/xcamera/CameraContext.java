/*
 * Holds the per-session state object that camera classes such as CameraApiSelector share through
 * the protected session field. SessionState is a non-static inner class, so each instance is bound
 * to an enclosing CameraContext. Its controller field is of the same-named class in the
 * atomicoperation package.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraFlags;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.BaseCameraImpl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraCallback;

import java.lang.ref.WeakReference;

public class CameraContext {
    protected CameraContext.SessionState session;// session state of camera

    public class SessionState {
        public String tag = "";
        public WeakReference<BaseXCamera> previewHolder;
        public com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraContext controller;
        public BaseCameraImpl cameraImpl;
        public CameraInnerConfig config;
        public CameraFlags settings;
        public CameraState deviceState;
        public CameraListenerManager listenerManager;
        public CameraCallback cameraEventSink;
    }
}
