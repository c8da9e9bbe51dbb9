/*
 * Builds the camera object that callers use. The constructor fills one shared session with the
 * device state, the inner controller and the listener manager, then hands that session to separate
 * helpers for preload, open, close, switch, default and idle state, and disposal. The public open,
 * close, switch and dispose calls report a state change, delegate to the matching helper and start
 * or stop the light tick when the business is listed. Engine events come back through the callback
 * from createCallback and go to the same helpers.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.content.Context;
import android.graphics.Rect;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.CaptureSupportChecker;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraBizUtil;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.Camera1Impl;
import com.valdanor.pdd_av_foundation.monitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.monitor.DeviceMonitorHost;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.MediaConfig.CameraOptions;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.LightUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.lang.ref.WeakReference;
import java.util.List;

public class XCameraController extends BaseXCamera {
    private Context appContext;
    private CameraPreloader preloader;
    private CameraOpener opener;
    private CameraCloser closer;
    private CameraSwitchHandler switchHandler;
    private CameraDefaultState defaultState;
    private CameraIdleState idleState;
    private CameraDisposer disposer;

    /**
     * Order matters. The session and device state are filled first. The inner controller comes
     * next, because the listener manager and every helper read it. The byte-buffer pool and
     * preload checks run last, because they read the controller's params.
     */
    public XCameraController(Context context, XCameraConfig config, CameraOptions options) {
        session = new CameraContext.SessionState();
        session.tag = logTag;
        session.deviceState = new CameraState(logTag);
        session.cameraEventSink = createCallback();
        session.previewHolder = new WeakReference<>(this);

        // The activity only decides the horizontal-pad flag and is then cleared from config.
        // Without an activity the flag stays false.
        if (config.getActivity() != null) {
            session.deviceState.isPadHorizontal = CaptureSupportChecker.isActivityBlacklisted(config.getActivity());
            config.setActivity(null);
            Logger.i(logTag, "isPadPadHorizonModel: " + session.deviceState.isPadHorizontal);
        }
        Logger.i(logTag, "XCamera isPadPadHorizonModel:" + session.deviceState.isPadHorizontal);

        appContext = context.getApplicationContext();
        // deviceMonitorHost is already set here, because field initializers run before the
        // constructor body.
        businessReporter = new DeviceMonitor(config.isFullScreen(), logTag, deviceMonitorHost);
        CameraBizUtil.verifyBusinessId(config.getOutputPath());
        businessReporter.setTag(config.getOutputPath());
        session.config = CameraDynamicConfigManager.getInstance().getCameraInnerConfig();
        session.settings = CameraDynamicConfigManager.getInstance().getFpsConfig();

        session.controller = new com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraContext(
                logTag, appContext, options, businessReporter, config, session.config);
        session.listenerManager = new CameraListenerManager(logTag, session.controller, session.deviceState);
        session.controller.getCameraParams().setXcameraId(XcameraManager.getInstance().addXCameraRef(this));
        session.controller.getCameraParams().setBusinessId2(config.getOutputPath());
        session.controller.getCameraParams().setRecordAudio(config.isRecordAudio());

        preloader = new CameraPreloader(session);
        opener = new CameraOpener(session);
        closer = new CameraCloser(session);
        switchHandler = new CameraSwitchHandler(session);
        defaultState = new CameraDefaultState(session);
        idleState = new CameraIdleState(session);
        disposer = new CameraDisposer(session);

        // The pool is marked in use only when the business is listed and setupBytebufferPool finds
        // a non-zero size.
        if (isBytebufferPoolEnabled()) {
            if (setupBytebufferPool()) {
                Logger.i(logTag, "enable bytebuffer pool");
                session.controller.getCameraParams().setUseByteBufferPool(true);

            }
        }

        preloadIfEnabled(config);
    }

    /**
     * The callback reads opener, preloader, closer and switchHandler when each event arrives, not
     * when it is built. That is why it can be created before those helpers are assigned.
     */
    private com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraCallback createCallback() {
        return new com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraCallback() {
            @Override
            public void onCameraReady() {
                // The opener sets up the camera implementation before onEngineReady marks the
                // params callback ready.
                opener.initCameraImpl();
                onEngineReady();
            }

            @Override
            public void onOpenResult(int errorCode, int subState, int errorInfo, String sessionId) {
                // The listener manager gets state 2 with the error code before the opener handles
                // the result.
                session.listenerManager.onStateChanged(2, errorCode);
                opener.onOpenFinish(errorCode, subState, errorInfo, sessionId);
            }

            @Override
            public void onOpenStarted(String sessionId) {
                opener.onOpening(sessionId);
            }

            @Override
            public void onWaitPreload(Object surface, String sessionId) {
                opener.onOpenWaitPreload(surface, sessionId);
            }

            @Override
            public void onPreloadStarted() {
                preloader.onPreloadStart();
            }

            @Override
            public void onPreloadResult(int sessionId, String extra) {
                preloader.onPreloadFinish(sessionId, extra);
            }

            // 关闭
            @Override
            public void onCloseStarted() {
                closer.onStartClose();
            }

            @Override
            public void onCloseRunning(String intent) {
                closer.onClosing(intent);
            }

            @Override
            public void onCloseResult(int errorCode, int subState, long startTime,
                          long endTime, long value, String sessionId) {
                closer.onCloseFinish(errorCode, subState, startTime, endTime, value, sessionId);
            }

            // 切换相关
            @Override
            public void onSwitchSuccess(int clientState, String clientInfo) {
                switchHandler.onCameraSwitched(clientState, clientInfo);
            }

            @Override
            public void onSwitchFailed(int errorCode, String errorInfo) {
                switchHandler.onCameraSwitchError(errorCode, errorInfo);
            }

            @Override
            public void onCameraErrorReported(int errorInfo, int frameRate, int landscape, boolean openSuccess,
                          boolean needRetry, int serverState) {
                opener.onCameraError(errorInfo, frameRate, landscape, openSuccess, needRetry, serverState);
            }

            // 预览状态回调
            @Override
            public void onFpsUpdate(int currentFps) {
                session.listenerManager.notifyPreviewFps(currentFps);
            }

            @Override
            public void onPreviewSizeUpdate(int width, int height, int orientation) {
                session.listenerManager.notifyPreviewSize(width, height, orientation);
            }

            @Override
            public void onFrameArrived(BaseFrame baseFrame) {
                session.listenerManager.onFrame(baseFrame);
            }

            @Override
            public void onCloseNotify(int closeState) {
                session.listenerManager.dispatchListener(8, true, closeState, true);
            }
        };
    }

    private void onEngineReady() {
        // params comes from the base class; when it is null, nothing is marked ready.
        if (params != null) {
            params.getCallback().setReady(true);
        }
    }

    /**
     * The config key is chosen by whether the current implementation is a Camera1Impl; null fails
     * instanceof and uses the camera2 key, whose default is 0. A size of zero leaves the pool off
     * and returns false. Otherwise the signed value goes to params and its absolute value becomes
     * the free limit. For example, "-3" gives a free limit of 3 with busy limiting on, and "2"
     * gives 2 with it off.
     */
    private boolean setupBytebufferPool() {
        int maxFreePoolSize = 0;
        if (session.cameraImpl instanceof Camera1Impl) {
            String cfg = RemoteConfig.getInstance().getStringOrDefault("camera_1_free_bytebuffer_pool_size_6530", "1");
            maxFreePoolSize = SafeCalls.parseInt(cfg);
            Logger.i(logTag, "camera1 maxFreePool size: " + maxFreePoolSize);
        } else {
            String cfg = RemoteConfig.getInstance().getStringOrDefault("camera_2_free_bytebuffer_pool_size_6530", "0");
            maxFreePoolSize = SafeCalls.parseInt(cfg);
            Logger.i(logTag, "camera2 maxFreePool size: " + maxFreePoolSize);
        }

        boolean ret = false;
        if (maxFreePoolSize != 0) {
            ret = true;
            int absPoolSize = Math.abs(maxFreePoolSize);

            session.controller.getCameraParams().setByteBufferFreeSize(maxFreePoolSize);

            ByteBufferPool.getInstance().setMaxFreePoolSize(absPoolSize);
            // a negative configured size also limits the busy pool
            ByteBufferPool.getInstance().setLimitBusyPool(maxFreePoolSize < 0);
        }
        return ret;
    }

    private boolean isBytebufferPoolEnabled() {
        // True only when config exists and the business id is non-null and in the pool list; a
        // missing list means disabled.
        if (session.config != null) {
            String businessId = session.controller.getCameraParams().getBusinessId();
            List<String> enabledBusinessList = session.config.getBytebufferPoolBusinessList();
            if (businessId != null && enabledBusinessList != null && enabledBusinessList.contains(businessId)) {
                Logger.i(logTag, "enableBytebufferPoolBusiness true");
                return true;
            }
        }
        return false;
    }

    private boolean isLightSensorEnabled() {
        // This is the same membership test as the pool check, against the light-sensor list, but a
        // match also sets the params flag, so each open, close or dispose call sets it again.
        if (session.config != null) {
            String businessId = session.controller.getCameraParams().getBusinessId();
            List<String> enabledBusinessList = session.config.getLightSensorBusinessList();
            if (businessId != null && enabledBusinessList != null && enabledBusinessList.contains(businessId)) {
                session.controller.getCameraParams().setLightSensorEnabled(true);
                return true;
            }
        }
        return false;
    }

    private final DeviceMonitorHost deviceMonitorHost = () -> onDeviceMonitorCheck();

    private boolean onDeviceMonitorCheck() {
        // When params say the camera should not stay open, records "monitor" as the reason and
        // calls startPreview, which here closes the camera; it returns false in every case.
        if (!session.controller.getCameraParams().shouldKeepCameraOpen()) {
            Logger.i(logTag, "DeviceMonitorListener need CloseCamera");
            session.controller.getCameraParams().setCloseReason("monitor");
            startPreview();
        }
        return false;
    }

    public void preloadIfEnabled(XCameraConfig config) {
        // Preload runs only when the flash flag is set and opt_preload is exactly 1 (default 0).
        if (config.isFlashEnabled() && session.controller.getCameraParams().getConfigInt("opt_preload", 0) == 1) {
            Logger.i(logTag, "open camera preload");
            preloader.preload();
        }
    }

    public boolean isCameraOpened2() {
        return session.controller.isCameraThreadReady();
    }

    @Override
    public void openCamera(CameraOpenListener listener) {
        // Each open variant reports state 5 before delegating to the opener, then starts the light
        // tick if the business is listed.
        session.listenerManager.onStateChanged(5, 0);
        opener.open(listener);
        if (isLightSensorEnabled()) LightUtils.startTick();
    }

    @Override
    public void openCameraWithSurface(Object surface, CameraOpenListener listener) {
        session.listenerManager.onStateChanged(5, 0);
        opener.openWithSurface(surface, listener);
        if (isLightSensorEnabled()) LightUtils.startTick();
    }

    @Override
    public void openCameraWithRect(Object surface, CameraOpenListener listener, Rect rect, float preMWidth, float preMHeight) {
        session.listenerManager.onStateChanged(5, 0);

        // The view size and preview rect are stored in params before the open is requested.
        session.controller.getCameraParams().setViewHeight(preMHeight);
        session.controller.getCameraParams().setViewWidth(preMWidth);
        session.controller.getCameraParams().setPreviewRect(rect);

        opener.openWithSurface(surface, listener);
        if (isLightSensorEnabled()) LightUtils.startTick();
    }

    @Override
    public void startPreview() {
        // This closes the camera: it sets closeRequested, reports state 6, asks the closer to
        // close, then stops the light tick.
        Logger.i(logTag, "closeCamera: 1");
        session.controller.getCameraParams().closeRequested = true;
        session.listenerManager.onStateChanged(6, 0);
        closer.closeCamera();
        if (isLightSensorEnabled()) LightUtils.stopTick();
    }

    @Override
    public void setCallbackListener(CameraClosedListener listener) {
        // Reports state 6 like startPreview, but asks the closer to auto-close with this listener
        // and leaves closeRequested unchanged.
        session.listenerManager.onStateChanged(6, 0);
        closer.autoCloseCamera(listener);
        if (isLightSensorEnabled()) LightUtils.stopTick();
    }

    @Override
    public void switchCameraWithSurface(Object surface, CameraSwitchListener listener) {
        switchHandler.switchCamera(surface, listener);
    }

    @Override
    public void stopPreview() {
        // Stops the light tick first, then hands over to the disposer; no state change is
        // reported.
        if (isLightSensorEnabled()) LightUtils.stopTick();
        disposer.dispose();
    }
}
