/*
 * Chooses whether a camera session runs on the Camera1 or the Camera2 implementation, and lets the
 * session swap that choice afterwards. The constructor stores the shared SessionState.
 * createCameraImpl then walks a fixed precedence of overrides: two feature flags, the
 * horizontal-pad state, a forced API from the controller's config, and finally the inner config's
 * API type with its fallback SDK level. initCameraImpl stores the result in session.cameraImpl and
 * records 1 or 2 as the current API in the controller's camera params. switchToCamera1 and
 * switchToCamera2 later dispose the current implementation and install the other one when their
 * guard conditions pass.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.util.FeatureFlags;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.BaseCameraImpl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.Camera1Impl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.Camera2Impl;

public class CameraApiSelector extends CameraContext {

    private boolean forceCamera1;
    private boolean forceCamera2;

    public CameraApiSelector(CameraContext.SessionState sessionState) {
        // Both flags are read before initCameraImpl because createCameraImpl consults them.
        // session must also be set before that call, since every selection branch reads its
        // fields.
        this.forceCamera1 = FeatureFlags.isFlowControlEnabled("ab_use_camera_1_6220");
        this.forceCamera2 = FeatureFlags.isFlowControlEnabled("ab_use_camera_2_6220");
        session = sessionState;
        initCameraImpl();
    }

    private void initCameraImpl() {
        session.cameraImpl = createCameraImpl();
        // The two instanceof checks keep the recorded current API in step with the class actually
        // built. An implementation of neither class would leave the recorded API unchanged.
        if (session.cameraImpl instanceof Camera1Impl) {
            Logger.i(session.tag, "XCamera new Camera1Impl isEnableDeviceMonitor:"
                    + session.controller.getConfigHolder().isEnableDeviceMonitor());
            session.controller.getCameraParams().setCurrentCameraApi(1);
        }
        if (session.cameraImpl instanceof Camera2Impl) {
            Logger.i(session.tag, "XCamera new Camera2Impl isEnableDeviceMonitor:"
                    + session.controller.getConfigHolder().isEnableDeviceMonitor());
            session.controller.getCameraParams().setCurrentCameraApi(2);
        }
    }

    private BaseCameraImpl createCameraImpl() {
        // 1.uid过灰度强制指定Camera1
        if (forceCamera1) {
            Logger.i(session.tag, "uid choose camera1 so force to camera1");
            return new Camera1Impl(session.tag, (session.controller), session.cameraEventSink);
        }

        // 2.uid过灰度强制指定Camera2
        if (forceCamera2) {
            // When the second flag is set on a device below Lollipop, nothing is returned here and
            // selection falls through to the later rules instead of failing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Logger.i(session.tag, "uid choose camera2 so force to camera2");
                return new Camera2Impl(session.tag, (session.controller), session.cameraEventSink);
            } else {
                Logger.i(session.tag, "uid choose camera2 but unSupported");
            }
        }

        // 3 pad横屏强制API1
        if (session.deviceState.isPadHorizontal) {
            Logger.i(session.tag, "isPadPadHorizonModel so force to camera1");
            return new Camera1Impl(session.tag, (session.controller), session.cameraEventSink);
        }

        // 4 配置强制指定API
        if (session.controller.getConfigHolder().getForceCameraApi() == 1) {
            Logger.i(session.tag, "FORCE_USE_CAMERA1");
            return new Camera1Impl(session.tag, (session.controller), session.cameraEventSink);
        } else if (session.controller.getConfigHolder().getForceCameraApi() == 2) {
            Logger.i(session.tag, "FORCE_USE_CAMERA2");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return new Camera2Impl(session.tag, (session.controller), session.cameraEventSink);
            } else {
                return new Camera1Impl(session.tag, (session.controller), session.cameraEventSink);
            }
        } else {
            // 5 走实验选Camera2 or Camera1
            Logger.i(session.tag, "SDK_SELECT_MATCHEST_CAMERA_API");
            if (session.config.getCameraApiType() == 2 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Camera2 also needs the running SDK to reach getCameraApiFallbackSdkVersion. For
                // example, with API type 2, SDK 23 and a fallback of 24, Camera1 is built.
                if (android.os.Build.VERSION.SDK_INT < session.config.getCameraApiFallbackSdkVersion()) {
                    return new Camera1Impl(session.tag, (session.controller), session.cameraEventSink);
                }
                return new Camera2Impl(session.tag, (session.controller), session.cameraEventSink);
            } else {
                return new Camera1Impl(session.tag, (session.controller), session.cameraEventSink);
            }
        }
    }

    /**
     * Succeeds only when the current implementation is Camera2Impl, deviceState.started is false
     * and getHasSwitchCameraImpl reports 0. Setting started to true makes any later switch call on
     * this session fail its started check. The old implementation is marked disposed before the
     * replacement is created.
     */
    public boolean switchToCamera1() {
        if ((session.cameraImpl instanceof Camera2Impl)
                && !session.deviceState.started.get()
                && session.controller.getCameraParams().getHasSwitchCameraImpl() == 0) {
            Logger.w(session.tag, "switchToCamera1 success ");
            session.deviceState.started.set(true);

            // 释放当前的mCameraImpl
            session.cameraImpl.markDisposed();
            session.controller.getCameraParams().setCurrentCameraApi(1);

            // 新建Impl
            session.cameraImpl = new Camera1Impl(session.tag, session.controller, session.cameraEventSink);
            return true;
        }

        Logger.w(session.tag, "switchToCamera1 fail ");
        return false;
    }

    public boolean switchToCamera2() {
        // Any one of these conditions rejects the switch. It requires Android O, a higher bar than
        // the Lollipop check used during initial selection. It also refuses when the inner config
        // pins API type 1 or the pad is horizontal.
        if ((session.cameraImpl instanceof Camera2Impl)
                || session.deviceState.started.get()
                || session.controller.getCameraParams().getHasSwitchCameraImpl() != 0
                || session.deviceState.isPadHorizontal
                || session.config.getCameraApiType() == 1
                || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            Logger.w(session.tag, "switchToCamera2 fail mHasSwitchCameraImpl:"
                    + session.controller.getCameraParams().getHasSwitchCameraImpl() + " VolantisConfig:"
                    + session.config.getCameraApiType());
            return false;
        }
        Logger.w(session.tag, "switchToCamera2 success ");
        session.deviceState.started.set(true);

        // 释放当前的mCameraImpl
        session.cameraImpl.markDisposed();
        session.controller.getCameraParams().setCurrentCameraApi(2);
        session.cameraImpl = new Camera2Impl(session.tag, session.controller, session.cameraEventSink);
        return true;
    }

}
