package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.Resolution;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader2.CameraImageReader;
import com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewDataListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.util.RectMapper;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.CameraWatchdog;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.camera2.Camera2TakePicHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * camera2 实现
 */
public class Camera2Impl extends BaseCameraImpl {

    /**
     * 测光区域的权重
     */
    public static int meteringWeight = MeteringRectangle.METERING_WEIGHT_MAX; //[0, 1000]

    private CameraCharacteristics cameraCharacteristics;

    /***
     * 聚焦最大次数
     * */
    private int maxFocusingCount = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.max_focusing_count", "60"), 60);

    /***
     * 聚焦延时
     * */
    private int focusDelayMs = ConfigParser.parseInt(AbTest.getStringValue("delay_ms", "5000"), 5000);

    /***
     * 是否捕获关闭camera异常
     * */
    private boolean catchCloseNpe = AbTest.isTrue("catch_close_npe_749", true);

    private Surface previewSurface, preview1080pSurface;

    private DeviceStateCallback deviceStateCallback;
    private SessionStateCallback sessionStateCallback;

    private CameraOpenListener openListener;
    private CameraManager cameraManager;

    private CameraDevice cameraDevice;

    private CaptureRequest.Builder captureRequestBuilder;
    private Surface pictureSurface;
    private Camera2TakePicHelper captureHelper;
    private BrightnessListener preloadListener;
    private CameraImageReader previewImageReader, pictureImageReader, preview1080pImageReader;
    private CameraCaptureSession captureSession;

    private boolean frameModeEnabled = false;

    /**
     * 深度用
     */
    private boolean depthIsExclusive;

    public Camera2Impl(String logTag, CameraContext context, CameraCallback callback) {
        super(logTag, context, callback);
        this.tag = logTag + "#Camera2Impl#" + NullSafeOps.safeObjectHashCode(this);
        Logger.i(tag, "new Camera2Impl");

        this.deviceStateCallback = new DeviceStateCallback(this, tag);
        this.sessionStateCallback = new SessionStateCallback(this, tag);
    }

    private float zoomRatio = 0f;

    public CameraReporter getCameraStats() {
        return cameraContext.getReporter();
    }

    private CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return captureHelper == null ? null : captureHelper.getCaptureCallback();
    }


    /**
     * Stores the builder even when the call then fails, so later setters change this builder.
     * Returns 0 on success, 6 if there is no session, 7 if the builder is null, and 8 if the
     * session rejects the request. Callers report 8 as a runtime failure.
     */
    public int resetCaptureRequest(CaptureRequest.Builder requestBuilder, CameraCaptureSession.CaptureCallback captureCallback, Handler resetHandler) {
        this.captureRequestBuilder = requestBuilder;
        if (captureSession == null) {
            return 6;
        }
        if (requestBuilder == null) {
            return 7;
        }

        try {
            Logger.i(tag, "setRepeatingRequest begin");
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, resetHandler);
            Logger.i(tag, "setRepeatingRequest succ");
        } catch (Exception e) {
            Logger.e(tag, "resetCaptureRequest error " + Log.getStackTraceString(e));
            return 8;
        }

        return 0;
    }

    @Override
    protected void setZoomImpl(float ratio) {
        if (captureRequestBuilder == null) {
            Logger.i(tag, "setZoomInternal fail mCaptureRequestBuilder is null");
            return;
        }
        if (cameraCharacteristics == null) {
            return;
        }
        if (cameraManager == null) {
            return;
        }

        Logger.i(tag, "setZoom: " + ratio);

        // The crop region is computed in active-array pixels and centred. Example: a 4000x3000
        // array with maxZoom 4 gives minCrop 1000x750 and ranges 3000x2250. At ratio 2, left is
        // 3000/4/2*2=750 and top is 2250/4/2*2=562, so the rect is (750,562,3250,2438). At ratio 4
        // the width is 4000-2*1500=1000, which equals minCrop.
        Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect zoomRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (maxZoom == null || zoomRect == null) {
            this.getCameraStats().reportActionResult(18, 4);
            return;
        }

        int minCropWidth = (int) ((float) zoomRect.width() / maxZoom);
        int minCropHeight = (int) ((float) zoomRect.height() / maxZoom);
        int widthRange = zoomRect.width() - minCropWidth;
        int heightRange = zoomRect.height() - minCropHeight;
        // Ratios above the device maximum are clamped. Ratios of 1 or below give an uncropped full
        // array.
        if (ratio >= maxZoom) {
            ratio = maxZoom;
        }
        int cropLeft = 0;
        int cropTop = 0;
        if (ratio > 1f) {
            cropLeft = (int) (((float) widthRange / maxZoom) / 2f * ratio);
            cropTop = (int) (((float) heightRange / maxZoom) / 2f * ratio);
        }
        Logger.i(tag, "setZoom ratio:" + ratio);
        Rect cropRegion = new Rect((int) ((float) cropLeft), (int) ((float) cropTop), zoomRect.width() - (int) ((float) cropLeft), zoomRect.height() - (int) ((float) cropTop));
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        int result = resetCaptureRequest(captureRequestBuilder, getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());

        // The ratio is stored even if the request failed. Only results 0 and 8 are reported,
        // because 6 and 7 mean there was no session or no builder.
        cameraContext.getCameraParams().setZoomRatio(ratio);

        if (result == 0 || result == 8) {
            this.getCameraStats().reportActionResult(18, result);
        }
    }

    /**
     * 设置降噪模式
     */
    private void applyNoiseReduction() {
        if (captureRequestBuilder == null) {
            return;
        }

        int[] modes = getNoiseReductionModes();
        if (CameraUtils.containsInt(modes, CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
            this.captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            this.getCameraStats().reportActionResult(6, 0);
        } else {
            this.getCameraStats().reportActionResult(6, 4);
        }

        this.resetCaptureRequest(this.getCaptureRequestBuilder(), this.getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
    }

    private void applyAfAeRegion(Rect area) {
        if (captureRequestBuilder == null) {
            return;
        }

        if (area == null) {
            Logger.i(tag, "AFAE area null");
            return;
        }

        Logger.i(tag, "setAFAEArea focusArea:" + area);
        // A negative top or left means the mapping failed, and the metering regions are left
        // unchanged.
        if (area.top < 0 || area.left < 0) {
            return;
        }

        CaptureRequest.Builder builder = captureRequestBuilder;
        MeteringRectangle[] regions = new MeteringRectangle[]{new MeteringRectangle(area, meteringWeight)};
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        // Marks an AF lock as pending on the capture helper before the new regions are sent, so
        // the helper's callback handles the frames that follow. captureHelper must be non-null
        // here, and it is set only in startCameraPreview.
        this.captureHelper.setAfLockPending(true);
        int result = this.resetCaptureRequest(builder, getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
        if (result == 8) {
            this.getCameraStats().reportActionResult(24, result);
        }

    }

    @Override
    protected boolean pauseCaptureImpl() {
        if (captureSession == null) {
            Logger.i(tag, "pauseCaptureInternal fail no capture session ");
            this.cameraContext.getReporter().reportActionResult(25, 6);
            return false;
        }

        try {
            captureSession.stopRepeating();
            Logger.i(tag, "pauseCaptureInternal success");
            this.cameraContext.getReporter().reportActionResult(25, 0);

            return true;
        } catch (Exception e) {
            Logger.i(tag, "pauseCaptureInternal fail", e);

            this.cameraContext.getReporter().reportActionResult(25, 8);
            return false;
        }
    }

    @Override
    protected boolean startCaptureImpl() {
        int result = this.resetCaptureRequest(this.getCaptureRequestBuilder(), this.getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
        this.cameraContext.getReporter().reportActionResult(26, result);
        Logger.i(tag, "startCaptureInternal: " + result);

        return result == 0;
    }

    @Override
    protected void setFlashModeImpl(int flashMode) {
        Logger.i(tag, "setFlashModeInternal: " + flashMode);
        if (captureRequestBuilder == null) {
            Logger.i(tag, "setFlashModeInternal fail mCaptureRequestBuilder is null");
            return;
        }

        this.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        this.captureHelper.setFlashCheckPending(true);
        int result = this.resetCaptureRequest(this.captureRequestBuilder, this.getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
        if (result == 0) {
            cameraContext.getCameraParams().setFlashMode(flashMode);
        } else {
            Logger.e(tag, "setFlashModeInternal fail");
            if (result == 8) {
                this.getCameraStats().reportActionResult(3, 8);
            }
        }
    }

    @Override
    protected void takePictureImpl(PreviewDataListener pictureListener) {
        Logger.i(tag, "takePictureInternal");

        // The listener is attached only after the helper accepts the capture. On failure,
        // onBufferReleased tells the caller that no buffer is coming.
        if (this.captureHelper.takePicture() && pictureImageReader != null) {
            Logger.e(tag, "takePictureInternal success");

            this.pictureImageReader.setFrameListener((pictureData) -> this.onPictureFrame(pictureListener, pictureData));
            this.getCameraStats().reportActionResult(23, 0);
        } else {
            Logger.e(tag, "takePictureInternal error");

            pictureListener.onBufferReleased();
            this.getCameraStats().reportActionResult(23, 8);
        }
    }

    /**
     * 设置edgemode
     */
    private void applyEdgeMode() {
        if (captureRequestBuilder == null) {
            return;
        }

        int[] modes = getEdgeModes();
        if (CameraUtils.containsInt(modes, CaptureRequest.EDGE_MODE_FAST)) {
            this.captureRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
            this.getCameraStats().reportActionResult(9, 0);
        } else {
            this.getCameraStats().reportActionResult(9, 4);
        }

        this.resetCaptureRequest(this.getCaptureRequestBuilder(), this.getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
    }

    /**
     * Maps a view-space rect to sensor active-array coordinates using the real preview size and
     * the display orientation. Returns null if the characteristics or the preview size are
     * missing.
     */
    private Rect getFocusArea(Rect rect, float viewWidth, float viewHeight) {
        CameraCharacteristics cameraCharacteristics = this.cameraCharacteristics;
        Rect sensorActiveArea = null;

        sensorActiveArea = cameraCharacteristics != null ? (Rect) cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
        if (sensorActiveArea == null) {
            String errorMsgNullSensor = "getFocusArea fail sensorActiveArea null";
            Logger.e(tag, errorMsgNullSensor);
            return null;
        } else {
            Size previewSize = cameraContext.getCameraParams().getPreviewSize();
            if (previewSize == null) {
                String errorMsgNullPreviewSize = "getFocusArea fail previewSize null";
                Logger.e(tag, errorMsgNullPreviewSize);
                return null;
            } else {
                return RectMapper.mapPreviewRect(rect, new Size((int) viewWidth, (int) viewHeight), previewSize, sensorActiveArea, cameraContext.getCameraParams().getSensorOrientation());
            }
        }
    }

    /**
     * Turns a touch point into a metering rect. The point is mapped into preview pixels, a 200x200
     * box is centred on it and clamped to the preview, and the box is scaled to the active array.
     * Example: point (50,300) in a 720x1280 preview gives (0,200,150,400) before scaling.
     */
    private Rect getFocusAreaFromView(float x, float y, float viewWidth, float viewHeight) {
        if (cameraCharacteristics == null) {
            String errorMsgNullSensor = "getFocusArea fail mCameraCharacteristics is null";
            Logger.e(tag, errorMsgNullSensor);
            return null;
        }

        Rect sensorActiveArea = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorActiveArea == null) {
            String errorMsgNullSensor = "sensorActiveArea null";
            Logger.e(tag, errorMsgNullSensor);
            return null;
        }

        Size previewSize = this.cameraContext.getCameraParams().getPreviewSize();
        if (previewSize == null) {
            Logger.e(tag, "mCameraContext.getCameraStats().getRealPreviewSize() null");
            return null;
        }

        // 从观察位置映射到preview 坐标系
        int[] previewLocation = RectMapper.mapPoint(x, y, new Size((int) viewWidth, (int) viewHeight), previewSize, cameraContext.getCameraParams().getSensorOrientation());

        // 设置aimRegionRect为聚焦的区域
        Rect aimRegionRect = new Rect(
                NullSafeOps.safeIntArrayGet(previewLocation, 0) - 100 < 0 ? 0 : NullSafeOps.safeIntArrayGet(previewLocation, 0) - 100,
                NullSafeOps.safeIntArrayGet(previewLocation, 1) - 100 < 0 ? 0 : NullSafeOps.safeIntArrayGet(previewLocation, 1) - 100,
                NullSafeOps.safeIntArrayGet(previewLocation, 0) + 100 > previewSize.getWidth() ? previewSize.getWidth() : NullSafeOps.safeIntArrayGet(previewLocation, 0) + 100,
                NullSafeOps.safeIntArrayGet(previewLocation, 1) + 100 > previewSize.getHeight() ? previewSize.getHeight() : NullSafeOps.safeIntArrayGet(previewLocation, 1) + 100
        );

        // 把坐标系转换到底层坐标系
        return RectMapper.mapRectWithFit(aimRegionRect, new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight()), sensorActiveArea, Matrix.ScaleToFit.FILL);
    }

    @Override
    protected void startFocusAt(Rect rect, float viewWidth, float viewHeight, long timestamp) {
        Logger.i(tag, "manualFocusInternal rect:" + rect + " viewWidth: " + viewWidth + " viewHeight: " + viewHeight);
        try {
            triggerFocusArea(getFocusArea(rect, viewWidth, viewHeight));
        } catch (Exception e) {
            Logger.e(tag, "manualFocusInternal get error", e);
            if (callback != null) {
                callback.onCloseNotify(3);
            }
            this.getCameraStats().reportActionResult(14, 8);
        }
    }

    @Override
    protected void manualFocusImpl(Rect rect, float viewWidth, float viewHeight) {
        startFocusAt(rect, viewWidth, viewHeight, 0);
    }

    @Override
    protected void setAfAeRectImpl(float x, float y, float viewWidth, float viewHeight) {
        applyAfAeRegion(getFocusAreaFromView(x, y, viewWidth, viewHeight));
    }

    @Override
    protected void setAutoFocusModeImpl(boolean auto) {
        Logger.e("Camera2Impl", "setAutoFocusModeInternal " + auto);

        if (captureRequestBuilder == null) {
            Logger.i("Camera2Impl", "setAutoFocusModeInternal fail mCaptureRequestBuilder is null");
            return;
        }

        // Auto enables the first face-detect mode the device lists. If the device lists none, mode
        // 0 is used and the AF and control modes are left unchanged.
        int[] availableFaceModes = cameraCharacteristics != null ? cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES) : null;
        int configMode = 0;
        if (auto && availableFaceModes != null && availableFaceModes.length != 0) {
            configMode = NullSafeOps.safeIntArrayGet(availableFaceModes, 0);
        }

        CaptureRequest.Builder builder = captureRequestBuilder;
        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, configMode);
        if (configMode != 0) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }

        this.captureHelper.setFocusCheckPending(true);
        int result = resetCaptureRequest(builder, this.getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
        if (result == 8) {
            this.getCameraStats().reportActionResult(21, result);
        }

    }

    @Override
    public float getMaxZoom() {
        return zoomRatio;
    }

    /**
     * Single mode prefers the 720p reader. Otherwise stats follow whichever surface is in use, and
     * an empty map is returned when that reader is absent.
     */
    @Override
    public Map<String, Float> getCustomParams() {
        if (this.cameraContext.getCameraParams().singlePreview) {
            if (previewImageReader != null) {
                return previewImageReader.collectStats();
            } else if (preview1080pImageReader != null) {
                return preview1080pImageReader.collectStats();
            } else {
                return new HashMap<>();
            }
        }

        if (this.cameraContext.getCameraParams().isUsingSecondPreview()) {
            if (preview1080pImageReader != null) {
                return preview1080pImageReader.collectStats();
            } else {
                return new HashMap<>();
            }
        } else {
            if (previewImageReader != null) {
                return previewImageReader.collectStats();
            }

            return new HashMap<>();
        }
    }

    /**
     * Runs for every preview frame. Frames that arrive after close are dropped. The first frame
     * records timing once, and every frame is forwarded, then counted.
     */
    private void onFrameCaptured(BaseFrame buffer) {
        if (!isOpened()) {
            Logger.e(tag, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }

        VideoFrame frame = (VideoFrame) buffer;
        // Frame mode renders each frame once. Otherwise each frame is rendered twice.
        frame.setRenderCount(this.frameModeEnabled ? 1 : 2);
        this.cameraContext.getCameraParams().setCaptureState(this.getCaptureStatus());
        if (!this.cameraContext.getCameraParams().isFirstFrameListened()) {
            Logger.i(tag, "listenForFirstYUVFrame.");

            // Nanoseconds are divided by 1,000,000, so the stored first-frame time is in
            // milliseconds.
            this.cameraContext.getCameraParams().setFirstFrameTime(frame.getTimestampNanos() / 1000000L);
            this.cameraContext.getCameraParams().setFirstFrameListened(true);
            if (!this.cameraContext.getCameraParams().isOpenReportDone()) {
                HashMap<String, Long> params = new HashMap<>();
                long openTime = this.cameraContext.getCameraParams().getOpenTime();
                // Each interval is -1 when no open time was recorded, which keeps "no data" apart
                // from a real zero.
                NullSafeOps.safeMapPut(params, "from_open_to_opened", openTime > 0L ? this.cameraContext.getCameraParams().getOpenedTime() - openTime : -1L);
                NullSafeOps.safeMapPut(params, "from_opened_to_frame", openTime > 0L ? this.cameraContext.getCameraParams().getFrameTime() - this.cameraContext.getCameraParams().getOpenedTime() : -1L);
                NullSafeOps.safeMapPut(params, "from_open_to_frame", openTime > 0L ? this.cameraContext.getCameraParams().getFrameTime() - openTime : -1L);
                this.getCameraStats().reportFstFrameEvent(params);
            }
        }

        if (callback != null) {
            callback.onFrameArrived(buffer);
        }

        this.cameraContext.getCameraParams().onFrameCounted();
        // Render status 3 or 4 applies noise reduction or edge mode. The status is rechecked on
        // every frame, so the mode is applied for each frame while that status lasts.
        int renderStatus = this.cameraContext.getCameraParams().getRenderStatus();
        if (renderStatus == 3) {
            this.applyNoiseReduction();
        } else if (renderStatus == 4) {
            this.applyEdgeMode();
        }
    }

    @Override
    public void preLoadCameraImpl(int cameraId, String callerTag, BrightnessListener listener) {
        Logger.i("Camera2Impl", "preLoadCameraInternal: %d", cameraId);
        Pair<String, Integer> chooseResult = chooseCamera(cameraId);
        preloadListener = listener;
        if (chooseResult.first == null) {
            if (callback != null) {
                Logger.e("Camera2Impl", "preLoadCameraInternal error chooseCamera");
                listener.onBrightnessChanged(UnboxGuard.unboxInteger(chooseResult.second));
            }
            return;
        }
        String cameraIdStr = chooseResult.first;
        if (retrieveCameraParams(cameraManager, cameraIdStr)) {
            Pair<Boolean, Integer> openResult = openCameraDevice(cameraIdStr);
            if (!UnboxGuard.unboxBoolean(openResult.first)) {
                Logger.e("Camera2Impl", "preLoadCameraInternal error openCameraDevice");
                if (callback != null) {
                    listener.onBrightnessChanged(UnboxGuard.unboxInteger(openResult.second));
                }
            }
        } else {
            if (callback != null) {
                Logger.e("Camera2Impl", "preLoadCameraInternal error retrieveCameraParams");
                listener.onBrightnessChanged(5);
            }

        }
    }

    @Override
    public void openCameraImpl(int cameraId, boolean fromPreload, CameraOpenListener listener) {
        Logger.i("Camera2Impl", "openCameraInternal targetCameraId: %d, skipLoad: %b", cameraId, fromPreload);
        // A cold open chooses the camera, reads its parameters and opens the device, moving
        // through states 0, 1 and 2. The device callback then sets 3, and session configuration
        // sets 4.
        if (!fromPreload) {
            this.cameraContext.getCameraParams().setCameraState2(0);
            Pair<String, Integer> chooseResult = chooseCamera(cameraId);
            if (chooseResult.first == null) {
                if (listener != null) {
                    Logger.e("Camera2Impl", "openCameraInternal error, new CHOOSE CAMERA ID FAILED");
                    listener.onCameraOpenError(UnboxGuard.unboxInteger(chooseResult.second));
                }

                return;
            }
            String cameraIdStr = chooseResult.first;
            cameraContext.getCameraParams().setCameraState2(1);
            if (!this.retrieveCameraParams(this.cameraManager, cameraIdStr)) {
                if (listener != null) {
                    Logger.e("Camera2Impl", "openCameraInternal error RETRIEVE_CAMERA_PARAMS_FAILED");
                    listener.onCameraOpenError(5);
                }

                return;
            }

            this.openListener = listener;
            Pair<Boolean, Integer> openResult = this.openCameraDevice(cameraIdStr);
            if (!UnboxGuard.unboxBoolean(openResult.first)) {
                Logger.e("Camera2Impl", "openCameraInternal error openCameraDevice");
                // openListener is cleared on a synchronous failure so no later device callback
                // reports a second time.
                this.openListener = null;
                listener.onCameraOpenError(UnboxGuard.unboxInteger(openResult.second));
                return;
            }

            this.cameraContext.getCameraParams().setCameraState2(2);
        } else {
            this.openListener = listener;
            int result = this.resetCaptureRequest(this.getCaptureRequestBuilder(), this.getCaptureCallback(), this.cameraContext.getCameraHandler().getOriginHandler());
            if (result != 0) {
                Logger.e("Camera2Impl", "openCameraInternal error resetCaptureRequest");
                listener.onCameraOpenError(1);
                return;
            }

            if (this.cameraContext.getCameraParams().getCameraState() == 3 && this.openListener != null) {
                this.openListener.onCameraOpened();
                this.openListener = null;
            }
        }

    }

    private Pair<String, Integer> chooseCamera(int cameraId) {
        try {
            cameraManager = (CameraManager) cameraContext.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                Logger.e(tag, "chooseCamera fail cameraManager is null");
                return new Pair<>(null, 41);
            }

            Pair<String, Integer> chooseCameraId = CameraUtils.chooseCameraId(cameraManager, cameraId);
            if (chooseCameraId.first == null) {
                Logger.e(tag, "chooseCamera fail camera id not found");
                return chooseCameraId;
            }

            Logger.i(tag, "fixCameraId, idStr: %s, facing: %d", chooseCameraId.first, chooseCameraId.second);
            // Camera2 lens facing is converted to the legacy Camera facing constants. Any value
            // other than back counts as front.
            cameraContext.setCameraId(chooseCameraId.second.intValue() == CameraCharacteristics.LENS_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            return chooseCameraId;
        } catch (Exception e) {
            Logger.e(tag, "chooseCamera:choose camera error " + Log.getStackTraceString(e));
            return new Pair<>(null, 45);
        }
    }

    private Pair<Boolean, Integer> openCameraDevice(String id) {
        Logger.i(tag, "openCameraDevice: use cameraId " + id);
        try {
            // Error 101 is returned for the permission branch and 6 for the background branch. No
            // device is opened in either case.
            if (AVCommonShell.getInstance().checkPermissions(cameraContext.getAppContext(), "android.permission.CAMERA")) {
                Logger.e(tag, "openCameraDevice fail no permission");
                return new Pair<>(false, 101);
            } else if (!AppStatusManager.isAppForeground()) {
                Logger.e(tag, "openCameraDevice fail in background");
                return new Pair<>(false, 6);
            } else if (cameraManager != null) {
                SensitiveApiGuard.openCamera(cameraManager, id, deviceStateCallback, cameraContext.getCameraHandler().getOriginHandler());
                return new Pair<>(true, 0);
            } else {
                // With no cameraManager, success is returned but no device is opened, so no
                // callback will follow.
                return new Pair<>(true, 0);
            }
        } catch (Throwable e) {
            Logger.e(tag, "openCameraDevice", e);
            return new Pair<>(false, 1);
        }
    }


    /**
     * Reads sensor orientation and output sizes, then chooses the preview, picture and capture
     * sizes. Any exception returns false, and callers report that as 5.
     */
    private boolean retrieveCameraParams(CameraManager cameraManager, String idStr) {
        try {
            cameraCharacteristics = cameraManager.getCameraCharacteristics(idStr);
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
            cameraContext.getCameraParams().setCameraOrientation(sensorOrientation);
            cameraContext.getCameraParams().setFlashSupported(Boolean.TRUE.equals(cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)));

            StreamConfigurationMap configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Format 35 is YUV_420_888 for preview and 256 is JPEG for capture.
            List<Size> previewSizes = Size.formatToGeneralSizeList(configurationMap.getOutputSizes(35));
            List<Size> surfaceSizes = Size.formatToGeneralSizeList(configurationMap.getOutputSizes(256));
            if (previewSizes != null && !previewSizes.isEmpty() && surfaceSizes != null && !surfaceSizes.isEmpty()) {
                if (cameraContext.getCameraParams().getFacing() == 0) {
                    CameraUtils.setHighSpeedSizes(previewSizes);
                    CameraUtils.setZoomSizes(surfaceSizes);
                } else if (cameraContext.getCameraParams().getFacing() == 1) {
                    CameraUtils.setVideoSizes(previewSizes);
                    CameraUtils.setSurfaceSizes(surfaceSizes);
                }
            }

            if (cameraContext.getCameraParams().getPreviewSizeOverride() != null) {
                Size override = cameraContext.getCameraParams().getPreviewSizeOverride();
                // An override is used only if the device lists that exact size. Otherwise the
                // mismatch is reported and the default selection is used.
                if (previewSizes.contains(override)) {
                    cameraContext.getCameraParams().setPreviewSize(override);
                } else {
                    CameraReporter.SizeChangeInfo sizeChange = new CameraReporter.SizeChangeInfo(override.getWidth(), override.getHeight(), 2, cameraContext.getCameraParams().getFacing(), 0);
                    CameraReporter.reportChangeSizeEvents(sizeChange);
                    cameraContext.getCameraParams().setPreviewSize(
                            CameraUtils.selectPreviewSize(previewSizes, cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getSizeKey())
                    );
                }
            } else {
                cameraContext.getCameraParams().setPreviewSize(
                        CameraUtils.selectPreviewSize(previewSizes, cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getSizeKey())
                );
            }

            // The picture size is replaced only by a 9:16 size, within a tolerance of 0.05, whose
            // area is 0.8 to 1.2 times that of 1080x1920. Example: 1088x1920 gives a scale of
            // about 1.007 and is accepted, while 720x1280 gives 0.444 and keeps the current size.
            Size previewSize = previewSizes != null ? CameraUtils.findSizeWithinRatio(0.05F, previewSizes, 0.5625F, new Size(1080, 1920), true) : null;
            if (previewSize != null) {
                float area = (float) previewSize.getHeight() * 1.0F * (float) previewSize.getWidth();
                float scale = area / 1080.0F / 1920.0F;
                if (scale >= 0.8F && scale <= 1.2F) {
                    cameraContext.getCameraParams().setPictureSize(previewSize);
                }
            }

            cameraContext.getCameraParams().setCaptureSize(CameraUtils.selectPreviewSize(surfaceSizes, cameraContext.getConfigHolder().getPictureSize(), cameraContext.getConfigHolder().getPictureSize(), cameraContext.getConfigHolder().getSizeKey()));
            cameraContext.getCameraThread().setTextureSize(Math.min(cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight()), Math.max(cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight()));
            if (callback != null) {
                callback.onPreviewSizeUpdate(cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation());
            }

            if (previewSizes != null && !previewSizes.isEmpty()) {
                // The first listed YUV size is recorded as the maximum size.
                cameraContext.getCameraParams().setMaxSize(previewSizes.get(0));
            }

            try {
                // DEPTH_DEPTH_IS_EXCLUSIVE exists only from API 23. A failure here is logged and
                // does not fail the parameter read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Boolean depthExclusive = cameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
                    depthIsExclusive = depthExclusive != null ? depthExclusive : false;
                }
            } catch (Exception e) {
                Logger.e(tag, "retrieveCameraParams: ", e);
            }

            Logger.i(tag, "retrieveCameraParams: mCameraContext.getCameraStats().getRealPreviewSize()=" + cameraContext.getCameraParams().getPreviewSize()
                    + " orientation =" + cameraContext.getCameraParams().getSensorOrientation() + " maxSize =" + cameraContext.getCameraParams().getMaxSize());
            return true;
        } catch (Exception e) {
            Logger.e(tag, "retrieveCameraParams error: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The frame listener is cleared before close so a frame that is already queued cannot reach a
     * closed reader.
     */
    private void releasePreviewImageReaders() {
        if (previewImageReader != null) {
            Logger.i(tag, "releasePreviewImageReader");
            previewImageReader.clearFrameListener();
            previewImageReader.close();
            previewImageReader = null;
        }

        if (preview1080pImageReader != null) {
            Logger.i(tag, "releasePreviewImageReader 1080p");
            preview1080pImageReader.clearFrameListener();
            preview1080pImageReader.close();
            preview1080pImageReader = null;
        }
    }

    private void updatePreviewSurfaces() {
        if (this.previewImageReader != null) {
            this.previewSurface = this.previewImageReader.getSurface();
        } else {
            this.previewSurface = null;
        }

        if (this.preview1080pImageReader != null) {
            this.preview1080pSurface = this.preview1080pImageReader.getSurface();
        } else {
            this.preview1080pSurface = null;
        }

    }

    private void releasePictureImageReader() {
        if (pictureImageReader != null) {
            Logger.i(tag, "releasePictureImageReader");
            pictureImageReader.clearFrameListener();
            pictureImageReader.close();
            pictureImageReader = null;
        }
    }

    /**
     * Throws if the picture reader is missing. startCameraPreview builds the reader right before
     * this call.
     */
    private void createPictureSurface() {
        if (pictureImageReader == null) {
            throw new IllegalStateException(" mPictureImageReader == null");
        }

        pictureSurface = pictureImageReader.getSurface();
    }

    private void closePreviewCaptureSession() {
        if (captureSession != null) {
            Logger.i(tag, "closePreviewCaptureSession");
            try {
                captureSession.close();
            } catch (SecurityException e) {
                Logger.i(tag, e.toString());
            }
            captureSession = null;
        }
    }

    /**
     * Template 3 is TEMPLATE_RECORD and 1 is TEMPLATE_PREVIEW. The request always targets one YUV
     * surface, the 1080p one if it exists in single or dual mode, plus the display surface if
     * there is one.
     */
    private CaptureRequest.Builder createCaptureRequestBuilder() throws CameraAccessException {
        int templateType = 3;
        try {
            if (!cameraContext.getConfigHolder().useRecordTemplate()) {
                templateType = 1;
            }

            Logger.i(tag, "createCaptureRequestBuilder = " + templateType);
            CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(templateType);
            if (cameraContext.getCameraParams().singlePreview) {
                Logger.i(tag, "createCaptureRequestBuilder: singlePreview");
                if (preview1080pSurface != null) {
                    requestBuilder.addTarget(preview1080pSurface);
                    // usingSecondSurface records which YUV surface is targeted. getCustomParams
                    // reads it to choose the reader whose stats it returns.
                    cameraContext.getCameraParams().setUsingSecondSurface(true);
                } else {
                    requestBuilder.addTarget(previewSurface);
                    cameraContext.getCameraParams().setUsingSecondSurface(false);
                }
            } else if (cameraContext.getCameraParams().isDualSurface()) {
                if (preview1080pSurface != null) {
                    requestBuilder.addTarget(preview1080pSurface);
                    cameraContext.getCameraParams().setUsingSecondSurface(true);
                } else {
                    requestBuilder.addTarget(previewSurface);
                    cameraContext.getCameraParams().setUsingSecondSurface(false);
                }
            } else {
                requestBuilder.addTarget(previewSurface);
                cameraContext.getCameraParams().setUsingSecondSurface(false);
            }

            if (cameraContext.getSurfaceTarget() instanceof SurfaceHolder) {
                Logger.i(tag, "SurfaceHolder capture");
                requestBuilder.addTarget(((SurfaceHolder) cameraContext.getSurfaceTarget()).getSurface());
            } else if (cameraContext.getSurfaceTarget() instanceof SurfaceTexture) {
                Logger.i(tag, "SurfaceTexture capture");
                // A new Surface is wrapped around the texture here, and startCameraPreview wraps
                // another one when it adds the session outputs.
                requestBuilder.addTarget(new Surface((SurfaceTexture) cameraContext.getSurfaceTarget()));
            } else {
                Logger.i(tag, "no need to set surface");
            }

            return requestBuilder;

        } catch (IllegalArgumentException e) {
            Logger.e(tag, "the templateType " + templateType + "is not supported by this device.");
            throw e;
        }
    }

    private boolean updateCameraPreview() {
        Logger.i(tag, "updateCameraPreview");
        cameraContext.getFrameStats().loadCamera2Ranges(this.cameraCharacteristics);
        setPreviewBuilderParams();

        int result = resetCaptureRequest(getCaptureRequestBuilder(), getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());

        return result == 0;
    }

    private boolean updateCameraPreviewNoOpen() {
        Logger.i(tag, "updateCameraPreviewNoOpen");
        cameraContext.getFrameStats().loadCamera2Ranges(this.cameraCharacteristics);
        setPreviewBuilderParams();

        return true;
    }

    /**
     * HDR scene mode is set first. Then fps, the default 3A modes and any stored focus rect are
     * applied, and applyDefaultModes resets AF to continuous video.
     */
    private void setPreviewBuilderParams() {
        Logger.i(tag, "setPreviewBuilderParams");
        if (cameraContext.getConfigHolder() != null && cameraContext.getConfigHolder().isHdrEnabled()) {
            Logger.i(tag, "open hdr");
            if (getCaptureRequestBuilder() != null) {
                getCaptureRequestBuilder().set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
            }
        }

        this.applyPreviewFps();
        this.applyDefaultModes();
        this.applyFocusRect();
    }


    /**
     * Returns the applied maximum fps, or 0 when the device chooses the range. An fps of 0 or less
     * means 15 for live and 30 otherwise. Devices on the white-list always auto-select.
     */
    private int updatePreviewFpsInternal(int fps) {
        Logger.i(tag, "updatePreviewFpsInternalNew fps: " + fps);
        if (captureRequestBuilder == null) {
            Logger.i(tag, "updatePreviewFpsInternalNew fail");
            return 0;
        }

        boolean isLiveMode = NullSafeOps.safeStringEquals("live", cameraContext.getCameraParams().getBizType());
        boolean isInWhiteList = CameraDynamicConfigManager.getInstance().getFpsConfig().getEnabled();
        int targetFps = fps <= 0 ? (isLiveMode ? 15 : 30) : fps;

        Resolution targetRange = null;
        if (!isInWhiteList) {
            targetRange = isLiveMode ? cameraContext.getFrameStats().findFallbackRange(targetFps) : cameraContext.getFrameStats().findMatchingRange(targetFps);
        }

        if (targetRange == null) {
            cameraContext.getCameraParams().setAutoFpsRange(true);
            cameraContext.getCameraParams().setPreviewFps(0);
            cameraContext.getCameraParams().setTargetFps(targetFps);
            cameraContext.getStatsCollector().setTargetFps(targetFps);
            if (isInWhiteList) {
                Logger.i(tag, "fpsRange is auto select (in device white-list) ");
            } else {
                Logger.i(tag, "fpsRange is auto select (no match fpsRange found) ");
            }
            return 0;
        }

        cameraContext.getCameraParams().setAutoFpsRange(false);
        cameraContext.getCameraParams().setPreviewFps(targetFps);
        cameraContext.getCameraParams().setTargetFps(targetFps);
        cameraContext.getStatsCollector().setTargetFps(targetFps);

        try {
            // Range bounds are stored in thousandths, so width 15000 and height 30000 give [15,
            // 30].
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(targetRange.getWidth() / 1000, targetRange.getHeight() / 1000));
            resetCaptureRequest(captureRequestBuilder, getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
            int maxFps = targetRange.getHeight() / 1000;
            Logger.i(tag, "onPreviewFpsUpdated fix fps 3: [" + (targetRange.getWidth() / 1000) + ", " + (targetRange.getHeight() / 1000) + "]");

            return targetRange.getHeight() / 1000;
        } catch (Exception e) {
            Logger.e(tag, "updatePreviewFpsInternalNew Exception " + Log.getStackTraceString(e));
            return 0;
        }
    }


    /**
     * A fixed camera fps takes precedence over a fixed live fps, and both override the configured
     * default. The frame interval is converted from microseconds to milliseconds.
     */
    private void applyPreviewFps() {
        int fps = cameraContext.getConfigHolder().getPreviewFps();
        int cameraFps = cameraContext.getCameraParams().getFixedFps();
        int liveFps = cameraContext.getCameraParams().getFixedLiveFps();
        if (cameraFps > 0) {
            fps = cameraFps;
        } else if (liveFps > 0) {
            fps = liveFps;
        }

        cameraContext.getCameraParams().setPreviewFps(cameraContext.getFrameStats().getFirstFps() / 1000);

        updatePreviewFpsInternal(fps);
    }

    private void applyDefaultModes() {
        if (captureRequestBuilder != null) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Applies a stored focus rect to the builder without sending a request. A null or
     * negative-origin mapping leaves the regions unset.
     */
    private void applyFocusRect() {
        Rect focusRect = cameraContext.getCameraParams().getPreviewRect();
        if (focusRect != null) {
            float viewHeight = cameraContext.getCameraParams().getViewHeight();
            Rect focusArea = this.getFocusArea(focusRect, cameraContext.getCameraParams().getViewWidth(), viewHeight);
            if (focusArea == null) {
                Logger.i(tag, "setFocusRectInternal area null");
                return;
            }

            if (focusArea.top >= 0 && focusArea.left >= 0) {
                Logger.i(tag, "setFocusRectInternal focusArea:" + focusArea);
                MeteringRectangle[] regions = new MeteringRectangle[]{new MeteringRectangle(focusArea, meteringWeight)};
                this.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
                return;
            }

            Logger.i(tag, "setFocusRectInternal area invalid");
        }

    }

    /**
     * Runs one touch focus. Continuous repeating is stopped, a repeating request tagged
     * "FOCUS_TAG" is sent with AF and AE triggers started on the rect, and the callback below
     * restores idle triggers once AF settles. A null builder, a null rect, or a rect with a
     * negative top or left does nothing.
     */
    private void triggerFocusArea(Rect rect) throws CameraAccessException {
        if (captureRequestBuilder == null) {
            return;
        }

        if (rect == null) {
            Logger.i(tag, "focus area null");
            return;
        }

        Logger.i(tag, "triggerFocusArea focusArea:" + rect);
        if (rect.top < 0 || rect.left < 0) {
            return;
        }

        CameraCaptureSession.CaptureCallback focusCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            boolean focusDone = false;
            int focusCount = 0;

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // The tag is checked so only frames from the focus request count. Frames from a
                // request built without the tag are ignored.
                if (request.getTag() == "FOCUS_TAG") {
                    Logger.i(tag, "onCaptureCompleted, afState: " + result.get(CaptureResult.CONTROL_AF_STATE));
                    if (captureRequestBuilder == null) {
                        Logger.i(tag, "onCaptureCompleted fail mCaptureRequestBuilder is null");
                        return;
                    }

                    if (!this.focusDone) {
                        // If CONTROL_AF_STATE is missing, afState stays 0 (inactive). That value
                        // never counts as settled, so such frames only advance focusCount, and
                        // later they are reported as 15.
                        int afState = 0;

                        try {
                            afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        } catch (Exception e) {
                            Logger.e(tag, "onCaptureCompleted: ", e);
                        }

                        ++this.focusCount;
                        // Locked, passive and unfocused states all end the focus, and so does
                        // passing maxFocusingCount frames, which defaults to 60. This way an AF
                        // that never settles still releases its triggers.
                        this.focusDone = afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED
                                || (afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                                || afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                                || this.focusCount > maxFocusingCount);

                        if (this.focusDone) {
                            Logger.i(tag, "focus finished: " + this.focusCount);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                            resetCaptureRequest(captureRequestBuilder, getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
                            // After focusDelayMs, 5000 by default, AF returns to continuous video
                            // so the touched region is held only for that long. It runs on the
                            // camera handler.
                            cameraContext.getCameraHandler().getOriginHandler().postDelayed(() -> {
                                this.restartContinuousAf();
                            }, focusDelayMs);

                            if (afState == 0) {
                                getCameraStats().reportActionResult(14, 15);
                            } else if (afState != CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED && afState != CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                                getCameraStats().reportActionResult(14, 16);
                            } else {
                                getCameraStats().reportActionResult(14, 0);
                            }
                        }

                    }
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                Logger.w(tag, "onCaptureFailed");
                // A failed focus capture ends the focus at once. It restores continuous AF with
                // idle triggers instead of waiting for the delayed restart.
                this.focusDone = true;
                if (captureRequestBuilder != null) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                    resetCaptureRequest(captureRequestBuilder, getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
                }

                getCameraStats().reportActionResult(14, 10);
            }

            private void restartContinuousAf() {
                try {
                    if (captureRequestBuilder != null && cameraContext != null) {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        resetCaptureRequest(captureRequestBuilder, getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
                    }
                } catch (Exception e) {
                    Logger.e(tag, e);
                }

            }
        };
        // Repeating is stopped first so the trigger START value is not mixed with frames of the
        // old repeating request.
        if (captureSession != null) {
            captureSession.stopRepeating();
        }

        CaptureRequest.Builder builder = captureRequestBuilder;
        MeteringRectangle[] regions = new MeteringRectangle[]{new MeteringRectangle(rect, meteringWeight)};
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        builder.setTag("FOCUS_TAG");
        // A null captureSession reaches this line and throws. startFocusAt catches that as a focus
        // failure and reports 14, 8.
        captureSession.setRepeatingRequest(builder.build(), focusCaptureCallback, cameraContext.getCameraHandler().getOriginHandler());
    }

    /**
     * Rebuilds the readers, surfaces, request builder and capture session for the current device.
     * Returns false with 31 when there is no device, or 33 when building fails. The outcome is
     * reported once the session is configured.
     */
    public Pair<Boolean, Integer> startCameraPreview() {
        CameraImageReader secondImageReader;
        if (cameraDevice == null) {
            Logger.w(tag, "startCameraPreview: not ready to start camera preview, reason: mCameraDevice is null");
            return new Pair<>(false, 31);
        }

        Logger.i(tag, "startPreview captureDataType:" + cameraContext.getConfigHolder().getCaptureDataType());
        this.releasePreviewImageReaders();
        try {
            if (cameraContext.getCameraParams().singlePreview) {
                // A single preview uses one reader, 1080p when dual preview is allowed and a big
                // size exists, and 720p otherwise. Dual mode adds the 1080p reader next to the
                // 720p one.
                if (cameraContext.getCameraParams().dualPreviewEnabled && cameraContext.getCameraParams().isDualPreviewEnabled() && cameraContext.getCameraParams().getPictureSize() != null) {
                    Logger.i(tag, "startPreview: singlePreview 1080p");
                    secondImageReader = new CameraImageReader(cameraContext.getAppContext(), cameraContext.getCameraParams().getPictureSize().getWidth(), cameraContext.getCameraParams().getPictureSize().getHeight(),
                            cameraContext.getCameraParams().getSensorOrientation(), ImageFormat.YUV_420_888, cameraContext.getCameraHandler(), cameraContext.getConfigHolder().getCaptureDataType() == 0, cameraContext.getConfigHolder().isCacheEnabled(), cameraContext.getCameraParams().getFrameReporter(), cameraContext.getCameraParams().isMemCacheEnabled());
                    this.preview1080pImageReader = secondImageReader;
                    this.preview1080pImageReader.setFrameListener(this.frameListener);
                } else {
                    Logger.i(tag, "startPreview: singlePreview 720p");
                    previewImageReader = new CameraImageReader(cameraContext.getAppContext(), cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(),
                            cameraContext.getCameraParams().getSensorOrientation(), ImageFormat.YUV_420_888, cameraContext.getCameraHandler(), cameraContext.getConfigHolder().getCaptureDataType() == 0, cameraContext.getConfigHolder().isCacheEnabled(), cameraContext.getCameraParams().getFrameReporter(), cameraContext.getCameraParams().isMemCacheEnabled());
                    this.previewImageReader.setFrameListener(this.frameListener);
                }
            } else {
                previewImageReader = new CameraImageReader(cameraContext.getAppContext(), cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(),
                        cameraContext.getCameraParams().getSensorOrientation(), ImageFormat.YUV_420_888, cameraContext.getCameraHandler(), cameraContext.getConfigHolder().getCaptureDataType() == 0, cameraContext.getConfigHolder().isCacheEnabled(), cameraContext.getCameraParams().getFrameReporter(), cameraContext.getCameraParams().isMemCacheEnabled());
                this.previewImageReader.setFrameListener(this.frameListener);
                if (cameraContext.getCameraParams().isDualPreviewEnabled() && cameraContext.getCameraParams().getPictureSize() != null) {
                    secondImageReader = new CameraImageReader(cameraContext.getAppContext(), cameraContext.getCameraParams().getPictureSize().getWidth(), cameraContext.getCameraParams().getPictureSize().getHeight(),
                            cameraContext.getCameraParams().getSensorOrientation(), ImageFormat.YUV_420_888, cameraContext.getCameraHandler(), cameraContext.getConfigHolder().getCaptureDataType() == 0, cameraContext.getConfigHolder().isCacheEnabled(), cameraContext.getCameraParams().getFrameReporter(), cameraContext.getCameraParams().isMemCacheEnabled());
                    this.preview1080pImageReader = secondImageReader;
                    this.preview1080pImageReader.setFrameListener(this.frameListener);
                }
            }
        } catch (Exception e) {
            Logger.e(tag, "CameraImageReader error " + Log.getStackTraceString(e));
            return new Pair<>(false, 33);
        }

        this.updatePreviewSurfaces();
        this.releasePictureImageReader();

        this.pictureImageReader = new CameraImageReader(cameraContext.getAppContext(), cameraContext.getCameraParams().getPictureSize().getWidth(), cameraContext.getCameraParams().getPictureSize().getHeight(),
                cameraContext.getCameraParams().getSensorOrientation(), ImageFormat.JPEG, cameraContext.getCameraHandler(), true, cameraContext.getConfigHolder().isCacheEnabled(), cameraContext.getCameraParams().getFrameReporter(), cameraContext.getCameraParams().isMemCacheEnabled());
        this.createPictureSurface();
        // The old session is closed before the builder and helper are replaced, so its callbacks
        // stop using the old builder.
        this.closePreviewCaptureSession();

        try {
            this.captureRequestBuilder = this.createCaptureRequestBuilder();
            this.captureHelper = new Camera2TakePicHelper(this);
            List<Surface> surfaces = new ArrayList<>();
            if (cameraContext.getCameraParams().singlePreview) {
                Logger.i(tag, "startPreview: singlePreview add outputs");
                // In single mode, the session outputs are the picture surface, one YUV surface and
                // the display surface if there is one.
                surfaces.add(this.getPictureSurface());
                if (this.previewSurface != null) {
                    surfaces.add(this.previewSurface);
                } else if (this.preview1080pSurface != null) {
                    surfaces.add(this.preview1080pSurface);
                }

                if (cameraContext.getSurfaceTarget() instanceof SurfaceHolder) {
                    surfaces.add(((SurfaceHolder) cameraContext.getSurfaceTarget()).getSurface());
                } else if (cameraContext.getSurfaceTarget() instanceof SurfaceTexture) {
                    surfaces.add(new Surface((SurfaceTexture) cameraContext.getSurfaceTarget()));
                }
            } else if (cameraContext.getSurfaceTarget() instanceof SurfaceHolder) {
                if (this.preview1080pSurface != null) {
                    // Arrays.asList gives a fixed-size list. Nothing is added to it after this
                    // point.
                    surfaces = Arrays.asList(this.previewSurface, this.preview1080pSurface, this.getPictureSurface(), ((SurfaceHolder) cameraContext.getSurfaceTarget()).getSurface());
                } else {
                    surfaces = Arrays.asList(this.previewSurface, this.getPictureSurface(), ((SurfaceHolder) cameraContext.getSurfaceTarget()).getSurface());
                }
            } else if (cameraContext.getSurfaceTarget() instanceof SurfaceTexture) {
                if (this.preview1080pSurface != null) {
                    surfaces = Arrays.asList(this.previewSurface, this.preview1080pSurface, this.getPictureSurface(), new Surface((SurfaceTexture) cameraContext.getSurfaceTarget()));
                } else {
                    surfaces = Arrays.asList(this.previewSurface, this.getPictureSurface(), new Surface((SurfaceTexture) cameraContext.getSurfaceTarget()));
                }
            } else if (this.preview1080pSurface != null) {
                surfaces = Arrays.asList(this.previewSurface, this.preview1080pSurface, this.getPictureSurface());
            } else {
                surfaces = Arrays.asList(this.previewSurface, this.getPictureSurface());
            }

            this.cameraDevice.createCaptureSession(surfaces, sessionStateCallback, cameraContext.getCameraHandler().getOriginHandler());
        } catch (Exception e) {
            Logger.e(tag, "startPreview excep: " + e);
            return new Pair<>(false, 33);
        }

        Logger.i(tag, "startPreview finish");
        return new Pair<>(true, 0);
    }

    /**
     * Readers are released before the session and the device, and the shared buffer pool is
     * cleared. The camera state is not changed here, and callbacks still read it after release.
     */
    @Override
    public void releaseCameraImpl() {
        Logger.i(tag, "closeCameraInternal");
        this.releasePreviewImageReaders();
        this.releasePictureImageReader();
        this.closePreviewCaptureSession();
        ByteBufferPool.getInstance().clear();

        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Exception e) {
                Logger.e(tag, "closeCameraInternal: ", e);
            }
            // The watchdog is told about the close even if close threw, so its record of open
            // devices stays balanced.
            CameraWatchdog.getInstance().onCamera2Closed(this.cameraDevice);
            cameraDevice = null;
        }
    }

    /**
     * Swaps which YUV surface the repeating request targets, without a new session. That works
     * only because startCameraPreview added both surfaces as outputs. The result is returned
     * through onTorchChanged, and false means no builder or no 1080p surface.
     */
    @Override
    public void fastChangeSizeTo1080pImpl(boolean is1080P, TorchStateListener listener) {
        if (this.captureRequestBuilder == null) {
            listener.onTorchChanged(false);
        } else {
            if (this.preview1080pSurface == null) {
                listener.onTorchChanged(false);
            } else {
                try {
                    if (is1080P) {
                        this.captureRequestBuilder.removeTarget(this.previewSurface);
                        this.captureRequestBuilder.addTarget(this.preview1080pSurface);
                    } else {
                        this.captureRequestBuilder.removeTarget(this.preview1080pSurface);
                        this.captureRequestBuilder.addTarget(this.previewSurface);
                    }

                    this.resetCaptureRequest(this.captureRequestBuilder, this.getCaptureCallback(), cameraContext.getCameraHandler().getOriginHandler());
                    listener.onTorchChanged(true);
                    cameraContext.getCameraParams().setUsingSecondSurface(is1080P);
                    if (callback != null) {
                        if (is1080P) {
                            callback.onPreviewSizeUpdate(cameraContext.getCameraParams().getPictureSize().getWidth(), cameraContext.getCameraParams().getPictureSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation());
                        } else {
                            callback.onPreviewSizeUpdate(cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation());
                        }
                    }
                } catch (Exception e) {
                    Logger.e(tag, "fastSwitchTo1080pInternal error " + Log.getStackTraceString(e));
                    listener.onTorchChanged(false);
                }

            }
        }
    }

    public CaptureRequest.Builder getCaptureRequestBuilder() {
        return this.captureRequestBuilder;
    }

    public CameraDevice getCameraDevice() {
        return this.cameraDevice;
    }

    public Surface getPictureSurface() {
        return pictureSurface;
    }

    public CameraCaptureSession getCaptureSession() {
        return captureSession;
    }

    public PddHandler getHandler() {
        return cameraContext.getCameraHandler();
    }

    public CameraCallback getCameraListener() {
        return callback;
    }

    public int getOrientation() {
        return cameraContext.getCameraParams().getSensorOrientation();
    }

    public int[] getNoiseReductionModes() {
        CameraCharacteristics characteristics = this.cameraCharacteristics;
        if (characteristics == null) {
            Logger.i(tag, "getSupportNoiseReductionModes false mCameraCharacteristics null");
            return null;
        } else {
            int[] modes = characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
            this.getCameraStats().reportActionResult(4, modes != null ? 0 : 4);
            return modes;
        }
    }

    public int[] getEdgeModes() {
        CameraCharacteristics characteristics = this.cameraCharacteristics;
        if (characteristics == null) {
            Logger.i(tag, "getSupportEdgeModes false mCameraCharacteristics null");
            return null;
        } else {
            int[] modes = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
            this.getCameraStats().reportActionResult(7, modes != null ? 0 : 4);
            return modes;
        }
    }

    public int getCaptureStatus() {
        Camera2TakePicHelper helper = this.captureHelper;
        return helper == null ? -1 : helper.getSensitivity();
    }

    public void setFrameModeEnabled(boolean frameModeEnabled) {
        this.frameModeEnabled = frameModeEnabled;
    }

    /**
     * The same listener instance is given to every preview reader, so all YUV frames go to
     * onFrameCaptured.
     */
    private FrameListener frameListener = f -> {
        onFrameCaptured(f);
    };

    /**
     * Delivers one picture, then detaches the listener so later JPEG frames are not sent to this
     * caller.
     */
    private void onPictureFrame(PreviewDataListener pictureListener, BaseFrame pictureData) {
        VideoFrame frame = (VideoFrame) pictureData;
        pictureListener.onBufferReady(frame.getBuffer(), frame.getFormat(), frame.getWidth(), frame.getHeight(), frame.getStride());
        if (this.pictureImageReader != null) {
            this.pictureImageReader.clearFrameListener();
        }
    }


    /**
     * Receives capture session configure events. Like the device callback, it holds the impl
     * weakly, and every event ends early once the impl is gone.
     */
    private static class SessionStateCallback extends CameraCaptureSession.StateCallback {

        private String tag = "";

        private WeakReference<Camera2Impl> cameraRef = null;

        public SessionStateCallback(Camera2Impl impl, String logTag) {
            tag = logTag;
            cameraRef = new WeakReference<>(impl);
            Logger.i(tag, "new CameraSessionStateCallback");
        }

        private void onConfiguredInner(CameraCaptureSession session) {
            Camera2Impl cameraImpl = cameraRef.get();
            if (cameraImpl == null) {
                return;
            }

            // The session is stored before the preview update, because resetCaptureRequest returns
            // 6 while captureSession is null.
            cameraImpl.captureSession = session;
            try {
                // State 3 sends the full repeating request and moves to state 4. The preload path
                // only fills in builder parameters, so frames start later when openCameraImpl is
                // called with fromPreload.
                if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                    if (!cameraImpl.updateCameraPreview()) {
                        Logger.e(tag, "onConfiguredInner updateCameraPreview fail");
                        cameraImpl.releaseCameraImpl();
                        if (cameraImpl.openListener != null) {
                            if (!AppStatusManager.isAppForeground()) {
                                cameraImpl.openListener.onCameraOpenError(6);
                            } else {
                                cameraImpl.openListener.onCameraOpenError(10);
                            }
                            cameraImpl.openListener = null;
                        }

                        return;
                    }

                    cameraImpl.cameraContext.getCameraParams().setCameraState2(4);
                } else if (!cameraImpl.updateCameraPreviewNoOpen()) {
                    Logger.e(tag, "onConfiguredInner updateCameraPreviewNoOpen fail");
                    cameraImpl.releaseCameraImpl();
                    if (cameraImpl.preloadListener != null) {
                        cameraImpl.preloadListener.onBrightnessChanged(10);
                    }

                    return;
                }
            } catch (Exception e) {
                cameraImpl.releaseCameraImpl();
                // Only state 3 or 1 can reach this point, because onConfigured filters on them, so
                // exactly one listener is notified.
                if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                    Logger.e(tag, "onConfiguredInner updateCameraPreview excep: " + Log.getStackTraceString(e));
                    if (cameraImpl.openListener != null) {
                        if (!AppStatusManager.isAppForeground()) {
                            cameraImpl.openListener.onCameraOpenError(6);
                        } else {
                            cameraImpl.openListener.onCameraOpenError(11);
                        }
                        cameraImpl.openListener = null;
                    }
                } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 1) {
                    Logger.e(tag, "onConfiguredInner updateCameraPreviewNoOpen excep: " + Log.getStackTraceString(e));
                    if (cameraImpl.preloadListener != null) {
                        cameraImpl.preloadListener.onBrightnessChanged(11);
                    }
                }

                return;
            }

            if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                if (cameraImpl.openListener != null) {
                    cameraImpl.openListener.onCameraOpened();
                    cameraImpl.openListener = null;
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 1 && cameraImpl.preloadListener != null) {
                cameraImpl.preloadListener.onBrightnessChanged(0);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Camera2Impl cameraImpl = cameraRef.get();
            if (cameraImpl == null) {
                return;
            }
            Logger.e(tag, "CameraCaptureSession.StateCallback.onConfigureFailed stats:" + cameraImpl.cameraContext.getCameraParams().getCameraState());
            // Full release happens only when the failed session is the current one, or the one
            // being configured for the current device. A stale
            // session is just closed, and the camera stays as it is.
            if (session == cameraImpl.captureSession || (cameraImpl.captureSession == null && cameraImpl.cameraDevice != null && session.getDevice() == cameraImpl.cameraDevice)) {
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                    Logger.e(tag, "mCaptureSessionStateCallback: onConfigureFailed");
                    if (cameraImpl.openListener != null) {
                        if (!AppStatusManager.isAppForeground()) {
                            cameraImpl.openListener.onCameraOpenError(6);
                        } else {
                            cameraImpl.openListener.onCameraOpenError(3);
                        }
                        cameraImpl.openListener = null;
                    }
                } else {
                    Logger.w(tag, "CameraCaptureSession onConfigureFailed current state:" + cameraImpl.cameraContext.getCameraParams().getCameraState());
                }

            } else {
                session.close();
            }
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            Camera2Impl camera2Impl = cameraRef.get();
            if (camera2Impl == null) {
                return;
            }

            Logger.i(tag, "CameraCaptureSession.StateCallback.onConfigured stats:" + camera2Impl.cameraContext.getCameraParams().getCameraState());
            // Only states 3 (opening) and 1 (preloading) expect a session. In any other state the
            // new session is not stored and is left unused.
            if (camera2Impl.cameraContext.getCameraParams().getCameraState() != 3 && camera2Impl.cameraContext.getCameraParams().getCameraState() != 1) {
                Logger.w(tag, "CameraCaptureSession onConfigured fail current state:" + camera2Impl.cameraContext.getCameraParams().getCameraState());
            } else {
                onConfiguredInner(session);
            }
        }
    }

    /**
     * Receives device open, close, disconnect and error events. It holds the impl only weakly, so
     * a collected impl never pins the device. When that happens, disconnect and error close the
     * device here, because nothing else will.
     */
    private static class DeviceStateCallback extends CameraDevice.StateCallback {

        private String tag = "";
        private WeakReference<Camera2Impl> cameraRef = null;

        public DeviceStateCallback(Camera2Impl impl, String logTag) {
            tag = logTag;
            cameraRef = new WeakReference<>(impl);
            Logger.i(tag, "new CameraStateCallback");
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            CameraWatchdog.getInstance().onCamera2Opened(cameraDevice);
            Camera2Impl cameraImpl = cameraRef.get();
            if (cameraImpl == null) {
                return;
            }

            Logger.i(tag, "CameraDevice.StateCallback.onOpened camera:" + cameraDevice + "  is current:" + (cameraDevice == cameraImpl.cameraDevice) + " stats:" + cameraImpl.cameraContext.getCameraParams().getCameraState());
            // The device is only adopted in state 3 (opening) or 1 (preloading). In state 0 an
            // open that arrives late is closed unless another user holds the camera, and the
            // outcome is reported either way.
            if (cameraImpl.cameraContext.getCameraParams().getCameraState() != 3 && cameraImpl.cameraContext.getCameraParams().getCameraState() != 1) {
                Logger.w(tag, "CameraDevice.StateCallback.onOpened not in current status");
                if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 0) {
                    if (XcameraManager.getInstance().isCameraInUse()) {
                        Logger.w(tag, "not close camera in usage");
                        cameraImpl.getCameraStats().reportCameraSafety(true);
                    } else {
                        Logger.w(tag, "close camera without usage");
                        cameraImpl.releaseCameraImpl();
                        cameraDevice.close();
                        CameraWatchdog.getInstance().onCamera2Closed(cameraDevice);
                        cameraImpl.getCameraStats().reportCameraSafety(false);
                    }
                }

            } else {
                // State 3 is set before startCameraPreview. Session configuration later checks for
                // 3 to decide whether the open listener or the preload listener gets the result.
                cameraImpl.cameraDevice = cameraDevice;
                cameraImpl.cameraContext.getCameraParams().setCameraState2(3);
                Pair<Boolean, Integer> startPreviewResult = cameraImpl.startCameraPreview();
                if (!UnboxGuard.unboxBoolean((Boolean) startPreviewResult.first)) {
                    cameraImpl.releaseCameraImpl();
                    // State 3 is read after releaseCameraImpl, which does not touch the state. So
                    // a failure while opening reaches the open listener, and any other state falls
                    // through to the preload listener.
                    if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                        if (cameraImpl.openListener != null) {
                            if (!AppStatusManager.isAppForeground()) {
                                cameraImpl.openListener.onCameraOpenError(6);
                            } else {
                                cameraImpl.openListener.onCameraOpenError(UnboxGuard.unboxInteger(startPreviewResult.second));
                            }
                            cameraImpl.openListener = null;
                        }
                    } else if (cameraImpl.preloadListener != null) {
                        cameraImpl.preloadListener.onBrightnessChanged(UnboxGuard.unboxInteger(startPreviewResult.second));
                    }
                }

            }
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            Camera2Impl cameraImpl = cameraRef.get();
            if (cameraImpl == null) {
                return;
            }

            Logger.i(tag, "CameraDevice.StateCallback.onClosed camera:" + cameraDevice + "  is current:" + (cameraDevice == cameraImpl.cameraDevice));
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Camera2Impl cameraImpl = cameraRef.get();
            if (cameraImpl == null) {
                cameraDevice.close();
                return;
            }
            Logger.w(tag, "CameraDevice.StateCallback.onDisconnected  camera:" + cameraDevice + "  is current:" + (cameraDevice == cameraImpl.cameraDevice)
                    + " stats:" + cameraImpl.cameraContext.getCameraParams().getCameraState() + " unused :" + cameraImpl.disposed);

            if (cameraImpl.disposed) {
                Logger.e(tag, "camera impl unused, onDisconnected do nothing");
                return;
            }

            // This event is for a device other than the current one, so only that device is closed
            // and the current camera is left untouched.
            if (cameraDevice != cameraImpl.cameraDevice && cameraImpl.cameraDevice != null) {
                cameraDevice.close();
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                Logger.w(tag, "CameraDevice.StateCallback.onDisconnected current OPENING");
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.openListener != null) {
                    if (!AppStatusManager.isAppForeground()) {
                        cameraImpl.openListener.onCameraOpenError(6);
                    } else {
                        cameraImpl.openListener.onCameraOpenError(9);
                    }
                    cameraImpl.openListener = null;
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 4) {
                Logger.w(tag, "CameraDevice.StateCallback.onDisconnected current OPENED");
                // In state 4 (opened), recording is stopped before release so the recorder
                // finishes while frames still exist. The error path aborts the recording instead.
                cameraImpl.cameraContext.getCameraParams().getFrameReporter().onDisconnect();
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.callback != null) {
                    cameraImpl.callback.onCameraErrorReported(2, 9, 0, true, false, cameraImpl.instanceId);
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 1) {
                Logger.w(tag, "CameraDevice.StateCallback.onDisconnected current PRELOADING");
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.preloadListener != null) {
                    cameraImpl.preloadListener.onBrightnessChanged(9);
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 2) {
                Logger.w(tag, "CameraDevice.StateCallback.onDisconnected current PRELOADED");
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.callback != null) {
                    cameraImpl.callback.onCameraErrorReported(2, 9, 0, true, false, cameraImpl.instanceId);
                }
            } else {
                cameraDevice.close();
            }

        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Camera2Impl cameraImpl = cameraRef.get();
            if (cameraImpl == null) {
                cameraDevice.close();
                return;
            }

            Logger.e(tag, "CameraDevice.StateCallback.onError: error=" + error + " camera:" + cameraDevice + "  is current:" + (cameraDevice == cameraImpl.cameraDevice) + " stats:" + cameraImpl.cameraContext.getCameraParams().getCameraState()
                    + " unused:" + cameraImpl.disposed
            );
            if (cameraImpl.disposed) {
                Logger.e(tag, "camera impl unused, onError do nothing");
                return;

            }

            if (cameraDevice != cameraImpl.cameraDevice && cameraImpl.cameraDevice != null) {
                cameraDevice.close();
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 3) {
                Logger.w(tag, "CameraDevice.StateCallback.onError current OPENING");
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.openListener != null) {
                    if (!AppStatusManager.isAppForeground()) {
                        cameraImpl.openListener.onCameraOpenError(6);
                    } else {
                        // The device error code is shifted by 50, so device errors 1 to 5 arrive
                        // as 51 to 55 and stay apart from this class's own error codes.
                        cameraImpl.openListener.onCameraOpenError(error + 50);
                    }
                    cameraImpl.openListener = null;
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 4) {
                Logger.w(tag, "CameraDevice.StateCallback.onError current OPENED");
                cameraImpl.cameraContext.getCameraParams().getFrameReporter().onError();
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.callback != null) {
                    cameraImpl.callback.onCameraErrorReported(2, 8, error, true, true, cameraImpl.instanceId);
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 1) {
                Logger.w(tag, "CameraDevice.StateCallback.onError current PRELOADING");
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.preloadListener != null) {
                    cameraImpl.preloadListener.onBrightnessChanged(error + 50);
                }
            } else if (cameraImpl.cameraContext.getCameraParams().getCameraState() == 2) {
                Logger.w(tag, "CameraDevice.StateCallback.onError current PRELOADED");
                cameraImpl.releaseCameraImpl();
                if (cameraImpl.callback != null) {
                    cameraImpl.callback.onCameraErrorReported(2, 8, error, true, true, cameraImpl.instanceId);
                }
            } else {
                cameraDevice.close();
            }

        }
    }

}
