/*
 * Defines the camera facade that callers hold. The static factories build an XCameraController,
 * and the instance methods work on the session inherited from CameraContext: device actions such
 * as capture, focus, zoom, flash and switching go to session.cameraImpl, parameters and stats are
 * read from session.controller, and listeners are registered on session.listenerManager. Some
 * methods fall back to a neutral result when no camera implementation is set. Others call it
 * directly, so session.cameraImpl must already exist before they are used. The size helpers choose
 * a resolution list by facing and camera type, then match a requested size by aspect ratio and
 * area within caller-given tolerances.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.monitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraPreviewListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSettingsUpdatedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewDataListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraBizUtil;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.CameraContext;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XCameraController;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.MediaConfig.CameraOptions;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 接口抽象层，提供初始化camera、openCamera、StartCapture等接口
 */

public abstract class BaseXCamera extends CameraContext {

    /**
     * Prefix for every log line from this instance; the appended hash value lets logs from
     * separate camera instances be told apart.
     */
    protected final String logTag = "XCamera#" + NullSafeOps.safeObjectHashCode(this);

    /**
     * Shortcut for createWithOptions with no camera options.
     */
    public static BaseXCamera create(Context context, XCameraConfig cameraConfig) {
        return createWithOptions(context, cameraConfig, null);
    }

    /**
     * Both factories return an XCameraController, so callers always get that concrete type behind
     * this abstract API.
     */
    public static BaseXCamera createWithOptions(Context context, XCameraConfig cameraConfig, CameraOptions cameraOptions) {
        return new XCameraController(context, cameraConfig, cameraOptions);
    }

    /**
     * Receives the business id as its tag in setBusinessId.
     */
    protected DeviceMonitor businessReporter;
    /**
     * Set by setCameraSession, which also registers the same object as the controller's preview
     * listener.
     */
    protected CameraController params;

    /**
     * open camera
     */
    public void openCamera(final CameraOpenListener listener) {

    }

    /**
     * Empty in this class, like the other open variants, startPreview, stopPreview,
     * setCallbackListener and switchCameraWithSurface, so on a type that does not override it
     * nothing opens and the listener is never invoked.
     */
    public void openCameraWithSurface(Object surface, final CameraOpenListener listener) {

    }

    public void openCameraWithRect(final Object surface, final CameraOpenListener listener,
            final Rect previewRect, final float finalViewWidth, final float finalViewHeight) {

    }

    /**
     * start preview
     */
    public void startPreview() {

    }

    /**
     * close camera
     */
    public void closeCamera() {
        // Passes a null torch listener, so no one is told the resulting torch state.
        closeCamera(null);
    }

    public void closeCamera(final TorchListener torchListener) {
        // Closing is done by pausing capture on the implementation; when none exists the torch
        // listener still receives false, so a caller waiting on it always gets a callback.
        if (session.cameraImpl != null) {
            session.cameraImpl.pauseCapture(torchListener);
        } else {
            if (torchListener != null) {
                torchListener.onTorchToggled(false);
            }
        }
    }

    /**
     * start capture
     */
    public void startCapture() {
        // Starts capture with no listener, and does nothing when no implementation is set.
        if (session.cameraImpl != null) {
            session.cameraImpl.startCapture(null);
        }
    }

    public void setCallbackListener(final CameraClosedListener cameraClosedListener) {

    }

    public void stopPreview() {

    }

    public void setAfAeRect(float left, float top, float viewWidth, float viewHeight) {
        Logger.i(logTag, "setAFAERect  x = " + left + " y = " + top + " viewWidth = " + viewWidth + " viewHeight = " + viewHeight);
        // Requires an open camera; otherwise it logs and returns without changing focus or
        // exposure.
        if (!this.isCameraOpened()) {
            Logger.e(logTag, "setAFAERect fail camera not opened");
            return;
        }
        // With a mirrored preview the x coordinate is flipped across the view width before it
        // reaches the device, e.g. left 200 in a 1080-wide view becomes 880; y is passed
        // unchanged.
        if (session.controller.getCameraParams().shouldMirrorPreview()) {
            session.cameraImpl.setAfAeRect((viewWidth - left), top, viewWidth, viewHeight);
        } else {
            session.cameraImpl.setAfAeRect(left, top, viewWidth, viewHeight);
        }
    }

    public void setZoom(float rate) {
        Logger.i(logTag, "setZoom ratio = " + rate);
        // Unlike getMaxZoom, this forwards without a null check, so session.cameraImpl must
        // already be set.
        session.cameraImpl.setZoom(rate);
    }

    /**
     * 设置AutoFocus模式
     *
     * @param auto AutoFocus模式
     */
    public void setAutoFocusMode(boolean auto) {
        Logger.i(logTag, "setAutoFocusMode: " + auto);
        session.cameraImpl.setAutoFocusMode(auto);
    }

    public void switchCamera() {
        switchCamera(null);
    }

    public void switchCamera(EnabledListener enabledListener) {
        // The listener manager is notified with a fixed state code before the implementation is
        // checked, so it sees the call even when no switch happens.
        session.listenerManager.onStateChanged(8, 0);
        if (session.cameraImpl != null) {
            // The switch targets the controller's current surface and carries the value returned
            // by startCall("switch") on the stats tracker; the returned flag says whether the
            // switch ran and is passed to the listener as is.
            boolean executed = session.cameraImpl.switchCamera(session.controller.getSurfaceTarget(),
                    session.controller.getCameraParams().startCall("switch"));
            if (enabledListener != null) {
                enabledListener.onEnabledChanged(executed);
            }
        } else {
            // Without an implementation the listener is told the switch was not enabled.
            if (enabledListener != null) {
                enabledListener.onEnabledChanged(false);
            }
        }
    }

    public void switchCameraWithSurface(Object surface, final CameraSwitchListener switchListener) {

    }

    public CameraStatsTracker getCameraParameters() {
        // Returns the controller's stats tracker, the object that supplies facing, type, flash
        // mode, preview size and mirroring to the rest of this class.
        return session.controller.getCameraParams();
    }

    public XCameraConfig getCameraConfig() {
        return session.controller.getConfigHolder();
    }


    public void setSettingsUpdatedListener(final CameraSettingsUpdatedListener settingsUpdatedListener) {
        session.listenerManager.setSettingsUpdatedListener(settingsUpdatedListener);
    }

    public void setErrorListener(CameraEventListener cameraErrorListener) {
        // The error listener is registered through the manager's state-change slot.
        session.listenerManager.setStateChangeListener(cameraErrorListener);
    }


    /**
     * 设置状态添加监听
     */
    public void setStateListener(final FrameListener stateListener) {
        session.listenerManager.setFrameListener(stateListener);
    }

    public void setPreviewListener(final CameraPreviewListener previewListener) {
        session.listenerManager.setPreviewListener(previewListener);
    }

    public void setFocusStatusListener(final FocusStatusListener focusStatusListener) {
        session.listenerManager.setFocusStatusListener(focusStatusListener);
    }

    /**
     * 拍照接口
     */
    public void takePicture(final PreviewDataListener pictureListener) {
        Logger.i(logTag, "takePicture");
        // When the implementation refuses the request, onBufferReleased is called so the picture
        // listener still gets a final callback instead of waiting for data.
        if (!session.cameraImpl.takePicture(pictureListener)) {
            Logger.e(logTag, "takePicture error no thread");
            pictureListener.onBufferReleased();
        }
    }

    public void setCameraSession(CameraController params) {
        this.params = params;
        session.controller.setPreviewListener(params);
    }

    public CameraReporter getReportHelper() {
        return session.controller.getReporter();
    }

    public boolean isFlashSupported() {
        return session.controller.getCameraParams().isFlashSupported();
    }

    /**
     * 获取支持的分辨率
     *
     * @return 根据传入的摄像头的朝向、类型返回支持的分辨率
     */

    public List<Size> getSupportedSizes() {
        // Only four facing/type pairs map to a list: facing 0 with type 1 gives picture sizes, 0
        // with 2 high-speed sizes, 1 with 1 preview sizes, and 1 with 2 video sizes; any other
        // pair falls through to null.
        if (session.controller.getCameraParams().getFacing() == 0) {
            if (session.controller.getCameraParams().getCameraType() == 1) {
                return CameraUtils.getPictureSizes();
            } else if (session.controller.getCameraParams().getCameraType() == 2) {
                return CameraUtils.getHighSpeedSizes();
            }
        } else if (session.controller.getCameraParams().getFacing() == 1) {
            if (session.controller.getCameraParams().getCameraType() == 1) {
                return CameraUtils.getPreviewSizes();
            } else if (session.controller.getCameraParams().getCameraType() == 2) {
                return CameraUtils.getVideoSizes();
            }
        }
        return null;
    }

    /**
     * 根据长宽比，和面积比，返回最优的分辨率
     *
     * @param expectSize 期望的分辨率
     * @param rangeValue expectSize 和 optSize 的面积比允许的差值
     */
    public Size getMatchedSize(Size expectSize, float rate, float rangeValue) {
        List<Size> sizes = getSupportedSizes();

        // Rejects a missing size list, a missing or non-positive expected size and negative
        // tolerances, returning null without reporting an event.
        if (sizes == null || expectSize == null
                || expectSize.getHeight() <= 0
                || expectSize.getWidth() <= 0
                || rate < 0
                || rangeValue < 0) {
            Logger.i(logTag, "getMatchestSize failed: wrong parameter");
            return null;
        }
        /**
         * expectSize  orientation: x <= y
         */
        Size orientatedSize = expectSize;
        // The target is put in portrait order so its ratio is at most 1; for 1920x1080 the sides
        // are swapped to 1080x1920 and expectRatio becomes 1080/1920 = 0.5625.
        float expectRatio = 1.0f * expectSize.getWidth() / expectSize.getHeight();
        if (expectSize.getWidth() > expectSize.getHeight()) {
            orientatedSize = new Size(expectSize.getHeight(), expectSize.getWidth());
            expectRatio = 1.0f * expectSize.getHeight() / expectSize.getWidth();
        }
        // The candidate search receives the rate tolerance, the full list, the portrait ratio and
        // the portrait-ordered target.
        Size optionSize = CameraUtils.findSizeWithinRatio(
                rate, sizes, expectRatio, orientatedSize, true);
        // diff is the candidate's area over the target's area; a 720x1280 candidate against
        // 1080x1920 gives 921600 / 2073600 ≈ 0.444.
        float diff = optionSize == null ? 0 : 1.0f * optionSize.getHeight() * optionSize.getWidth()
                / orientatedSize.getWidth() / orientatedSize.getHeight();
        // The area ratio must lie within 1 ± rangeValue: with rangeValue 0.5 the 0.444 above is
        // rejected, with 0.6 it passes. A rejection or a missing candidate is reported with the
        // target's sides, camera type and facing before null is returned.
        if (optionSize == null || (diff < (1.0f - rangeValue)) || (diff > (1.0f + rangeValue))) {
            CameraReporter.SizeChangeInfo sizeChangeInfo = new CameraReporter.SizeChangeInfo(orientatedSize.getHeight(), orientatedSize.getWidth(),
                    session.controller.getCameraParams().getCameraType(), session.controller.getCameraParams().getFacing(),
                    0);
            CameraReporter.reportChangeSizeEvents(sizeChangeInfo);
            Logger.i(logTag, "getMatchestSize failed");
            return null;
        }
        // finally, orientation: optW <= optH
        int optW = (optionSize.getWidth() > optionSize.getHeight()) ? optionSize.getHeight() : optionSize.getWidth();
        int optH = (optionSize.getWidth() < optionSize.getHeight()) ? optionSize.getHeight() : optionSize.getWidth();
        optionSize = new Size(optW, optH);
        // afterRatio and the rewritten diff, now the distance of the area ratio from 1, serve only
        // the log line below.
        float afterRatio = Math.abs(1.0f * optW / optH - expectRatio);
        diff = Math.abs(1.0f * diff - 1.0f);
        Logger.i(logTag, "getMatchestSize success, targetSize:" + expectSize.getWidth() + "x" + expectSize.getHeight()
                + ", optSize:" + optionSize.getWidth() + "x" + optionSize.getHeight() + ", areaDiff:" + diff + ", scaleDiff:" + afterRatio);
        return optionSize;
    }

    public boolean isCameraOpened() {
        // Asks the implementation directly; setAfAeRect and manualFocus use this as their guard,
        // so they too need session.cameraImpl to be set.
        return session.cameraImpl.isOpened();
    }


    public float getMaxZoom() {
        // Zero stands for no implementation here, as an empty new map does in getExposureValues.
        if (session.cameraImpl != null) {
            return session.cameraImpl.getMaxZoom();
        } else {
            return 0;
        }
    }

    public Map<String, Float> getExposureValues() {
        if (session.cameraImpl != null) {
            return session.cameraImpl.getCustomParams();
        } else {
            return new HashMap<String, Float>();
        }
    }

    public int getPreviewFps() {
        // Reads the target frame rate held by the controller's stats collector.
        int previewFps = session.controller.getStatsCollector().getTargetFps();
        Logger.i(logTag, "getPreviewFps fps = " + previewFps);
        return previewFps;
    }

    public Size getPreviewSize() {
        Size previewSize = session.controller.getCameraParams().getPreviewSize();
        Logger.i(logTag, "getPreviewSize: " + previewSize);
        return previewSize;
    }

    public void setFlashMode(int flash) {
        // Writes the mode to the implementation, whereas getFlashMode reads the value held by the
        // stats tracker.
        session.cameraImpl.setFlashMode(flash);
    }

    public int getFlashMode() {
        int flash = session.controller.getCameraParams().getFlashMode();
        Logger.i(logTag, "getFlashMode: " + flash);
        return flash;
    }

    public void setFaceListener(boolean enable, TorchStateListener listener) {
        if (session.cameraImpl != null) {
            // Forwards the flag and torch-state listener to the implementation's
            // fastChangeSizeTo1080p; with no implementation the listener is not called.
            session.cameraImpl.fastChangeSizeTo1080p(enable, listener);
        }
    }

    public void manualFocus(Rect touchRect, float surfaceWWidth, float surfaceWHeight) {
        Logger.i(logTag, "manualFocus2 rect = " + touchRect + " viewWidth = " + surfaceWWidth + " viewHeight = " + surfaceWHeight);

        if (!this.isCameraOpened()) {
            Logger.e(logTag, "manualFocus2 fail camera not opened");
            return;
        }
        // With a mirrored preview the rectangle is reflected across the surface width, truncated
        // to int, and left and right trade places so left stays the smaller edge: width 1080 and a
        // 100..300 rect become 780..980.
        if (session.controller.getCameraParams().shouldMirrorPreview()) {
            int width = (int) surfaceWWidth;
            Rect rect = new Rect(width - touchRect.right, touchRect.top, width - touchRect.left, touchRect.bottom);
            session.cameraImpl.manualFocus(rect, surfaceWWidth, surfaceWHeight);
        } else {
            session.cameraImpl.manualFocus(touchRect, surfaceWWidth, surfaceWHeight);
        }
    }

    public void setBusinessId(String businessId) {
        Logger.i(logTag, "setBusinessId: " + businessId);
        // Null or empty ids are ignored without touching the reporter.
        if (TextUtils.isEmpty(businessId)) {
            return;
        }
        // businessId渠道合法性校验
        CameraBizUtil.verifyBusinessId(businessId);
        // After verification the id becomes the business reporter's tag and is stored on the stats
        // tracker.
        businessReporter.setTag(businessId);
        session.controller.getCameraParams().setBusinessId2(businessId);
    }
}
