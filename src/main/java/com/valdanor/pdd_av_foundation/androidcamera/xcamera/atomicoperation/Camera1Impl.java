/*
 * Drives one device camera through the legacy android.hardware.Camera API for the shared base
 * class: opening, configuring, previewing, delivering frames, focus, zoom, flash and still
 * capture. openCameraImpl runs four steps in order: chooseCamera finds the index by facing,
 * openCameraDevice opens it and binds a preview target, adjustCameraParameters fills one
 * Parameters object with sizes, frame rate and focus and applies it, and startPreview installs the
 * buffered frame callback. A failed step releases any device it opened and passes an error code to
 * the open listener. Preview frames reach onPreviewFrame, which copies each buffer into a
 * VideoFrame for the callback and hands the array back to the camera. The camera field and the
 * context's camera params are the shared state; most device operations return early when the field
 * is null, and the release paths null it and, on Lollipop and later, notify CameraWatchdog.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.Resolution;
import com.valdanor.pdd_av_foundation.androidcamera.listener.BrightnessListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewDataListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.TorchStateListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.util.RectMapper;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.CameraWatchdog;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds at most one legacy Camera at a time; openCameraImpl releases any open one before choosing
 * and opening the next.
 */
public class Camera1Impl extends BaseCameraImpl {
    /**
     * The open device, or null when none is open; every release path sets it to null, and
     * onPreviewFrame drops callbacks from any Camera other than this one.
     */
    private Camera camera;
    /**
     * Working copy read in adjustCameraParameters; setAutoFocusInternal, setFocusRectInternal and
     * the fps helpers only edit this object, and nothing reaches the device until
     * adjustCameraParameters calls setParameters. Other operations fetch a fresh copy from the
     * camera instead.
     */
    private Parameters cameraParameters;
    /**
     * Replaced by chooseCamera with the info of the matched camera; openCameraDevice reads its
     * facing and sensor orientation to compute the display rotation.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Longest gap in milliseconds between consecutive preview frames; reset when the frame
     * callback is installed and each time getCustomParams reads it.
     */
    private long maxFrameInterval;
    /**
     * elapsedRealtime of the latest preview frame, or 0 until the first frame after the callback
     * is installed.
     */
    private long lastFrameTime;

    public Camera1Impl(String tag, CameraContext cameraContext, CameraCallback cameraCallback) {
        super(tag, cameraContext, cameraCallback);
        // The identity hash keeps log lines from separate instances apart.
        this.tag = tag + "#Camera1Impl#" + NullSafeOps.safeObjectHashCode(this);
        Logger.i(this.tag, "new Camera1Impl");
    }

    /**
     * Finds the camera whose facing equals targetCameraId and records it in the context. Returns
     * (true, 0), or (false, code): 43 when the device has no cameras, 45 when the camera query
     * throws, and 4 when no camera has that facing.
     */
    private Pair<Boolean, Integer> chooseCamera(int targetCameraId) {
        Logger.i(tag, "start chooseCamera targetCameraId:" + targetCameraId);
        try {
            //not open yet, close param
            cameraContext.getCameraParams().setOpenCameraId(-1);
            cameraContext.setCameraId(-1);
            final int numCameras = Camera.getNumberOfCameras();
            if (numCameras == 0) {
                Logger.e(tag, "No camera on this device.");
                //没有可用的相机
                return new Pair<>(false, 43);
            }

            // A local info object is filled per index and becomes the field only on a match, so a
            // failed search keeps the previous field value.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int cameraId = 0; cameraId < numCameras; ++cameraId) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                // The target is compared to the facing, not the index: the index is stored as the
                // open id and the facing as the context's camera id. The first match wins; e.g.
                // with two back cameras at indexes 0 and 1 and a front one at 2, a front target
                // stores open id 2 and camera id 1.
                if (cameraInfo.facing == targetCameraId) {
                    cameraContext.getCameraParams().setOpenCameraId(cameraId);
                    cameraContext.setCameraId(targetCameraId);
                    cameraContext.getCameraParams().setCameraOrientation(cameraInfo.orientation);
                    this.cameraInfo = cameraInfo;
                    Logger.i(tag, "chooseCamera success:" + targetCameraId);
                    return new Pair<>(true, 0);
                }
            }
        } catch (RuntimeException exception) {
            Logger.e(tag, "chooseCamera failed: " + Log.getStackTraceString(exception));
            return new Pair<>(false, 45);
        }

        // Reached only when the loop finished without any camera of the requested facing.
        Logger.e(tag, "chooseCamera failed");
        return new Pair<>(false, 4);
    }

    /**
     * Only logs when no camera is open. The preview callback is cleared first so no frame is
     * delivered into a camera being released; failures of that call and of release are logged and
     * the remaining steps still run.
     */
    private void releaseCamera() {
        Logger.i(tag, "releaseCamera start");

        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                Logger.i(tag, "releaseCamera setPreviewCallback fail: " + Log.getStackTraceString(e));
                // ignore
            }
            // The logged duration covers both clearing the shared buffer pool and releasing the
            // device.
            long start = android.os.SystemClock.elapsedRealtime();
            ByteBufferPool.getInstance().clear();
            try {
                camera.release();
            } catch (Exception e) {
                Logger.e(tag, "releaseCamera: ", e);
            }
            Logger.i(tag, "costcost2:" + (android.os.SystemClock.elapsedRealtime() - start));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The watchdog receives the old reference before the field is set to null below.
                CameraWatchdog.getInstance().onCamera1Closed(camera);
            }
            camera = null;
        }
        Logger.i(tag, "releaseCamera end");
    }

    /**
     * Opens the device and binds its preview output. Returns (true, 0), or (false, code) with the
     * field null: 43 no cameras, 6 app in background, 102 open threw, 1 open returned null, 103
     * surface setup failed.
     */
    private Pair<Boolean, Integer> openCameraDevice() {
        Logger.i(tag, "openCameraDevice");
        final int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            Logger.e(tag, "No camera on this device.");
            //没有可打开的相机设备
            return new Pair<>(false, 43);
        }

        // Opening is refused while the app is in the background, before any device call is made.
        if (!AppStatusManager.isAppForeground()) {
            //触发Camera.open的时候，APP已经切换到后台
            Logger.e(tag, "openCameraDevice fail in background");
            return new Pair<>(false, 6);
        }
        Camera cameraTmp = null;
        try {
            Logger.i(tag, "openCameraDevice start open");
            // Stage 2 marks that the open call itself is being attempted; openCameraImpl sets
            // stages 0, 1, 3 and 4 around this method.
            cameraContext.getCameraParams().setOpenStage2(2);
            cameraTmp = Camera.open(cameraContext.getCameraParams().getCameraId());
        } catch (Exception e) {
            Logger.e(tag, "Camera.open: ", e);
            this.camera = null;
            //open接口异常
            return new Pair<>(false, 102);
        }
        if (cameraTmp == null) {
            Logger.e(tag, "new camera fail");
            //相机打开错误，暂时不知道原因
            return new Pair<>(false, 1);
        }

        Logger.i(tag, "openCameraDevice finish open");
        // Stored before the surface is bound so the failure branch below can release it and hand
        // it to the watchdog through the field.
        this.camera = cameraTmp;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CameraWatchdog.getInstance().onCamera1Opened(this.camera, String.valueOf(cameraContext.getCameraParams().getCameraType()));
            }

            // Three preview targets: an on-screen SurfaceHolder gets a display rotation that
            // accounts for the current screen rotation, a SurfaceTexture gets one computed for a
            // screen angle of 0, and with neither the camera thread's own SurfaceTexture is used
            // without setting any display orientation.
            if (cameraContext.getSurfaceTarget() instanceof SurfaceHolder) {
                long surfaceHolderStartTime = android.os.SystemClock.elapsedRealtime();
                int angle = 0;
                // The display's rotation constant is turned into degrees; an unknown value leaves
                // the angle at 0.
                int rotation = ((WindowManager)
                        cameraContext.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0) {
                    angle = 0;
                } else if (rotation == Surface.ROTATION_90) {
                    angle = 90;
                } else if (rotation == Surface.ROTATION_180) {
                    angle = 180;
                } else if (rotation == Surface.ROTATION_270) {
                    angle = 270;
                }
                Logger.i(tag, "SurfaceHolder capture angle:" + angle + "  cost:" + (android.os.SystemClock.elapsedRealtime() - surfaceHolderStartTime));
                this.camera.setDisplayOrientation(getDisplayOrientation(cameraInfo, angle));
                // SurfaceHolder is used for on-screen preview
                this.camera.setPreviewDisplay((SurfaceHolder) cameraContext.getSurfaceTarget());
            } else if (cameraContext.getSurfaceTarget() instanceof SurfaceTexture) {
                Logger.i(tag, "SurfaceTexture capture");
                this.camera.setDisplayOrientation(getDisplayOrientation(cameraInfo, 0));
                this.camera.setPreviewTexture((SurfaceTexture) cameraContext.getSurfaceTarget());
            } else {
                Logger.i(tag, "no need to set surface");
                this.camera.setPreviewTexture(cameraContext.getCameraThread().getSurfaceTexture());
            }
        } catch (Throwable e) {
            Logger.e(tag, "setPreview failed: ", e);
            try {
                this.camera.release();
            } catch (Exception err) {
                Logger.e(tag, "openCameraDevice: mCamera.release() ", err);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CameraWatchdog.getInstance().onCamera1Closed(camera);
            }
            this.camera = null;
            //设置预览surface异常
            return new Pair<>(false, 103);
        }

        return new Pair<>(true, 0);
    }

    /**
     * Chooses continuous video when listed, otherwise fixed, then infinity, then the first listed
     * mode; e.g. a device listing only auto and macro gets auto. Only cameraParameters changes
     * here.
     */
    private void setAutoFocusInternal() {
        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        String desiredFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        if (!supportedFocusModes.contains(desiredFocusMode)) {
            if (supportedFocusModes.contains(Parameters.FOCUS_MODE_FIXED)) {
                desiredFocusMode = Parameters.FOCUS_MODE_FIXED;
            } else if (supportedFocusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
                desiredFocusMode = Parameters.FOCUS_MODE_INFINITY;
            } else {
                desiredFocusMode = NullSafeOps.safeListGet(supportedFocusModes, 0);
            }
        }

        cameraParameters.setFocusMode(desiredFocusMode);
        Logger.i(tag, "setAutoFocusInternal mode is " + desiredFocusMode);
    }

    /**
     * When a preview rect was stored, maps it from view coordinates into the -1000..1000 camera
     * space and sets it, with weight 100, as the focus area and, where supported, the metering
     * area of cameraParameters. Nothing is set when the device reports zero focus areas; a null
     * rect does nothing at all.
     */
    private void setFocusRectInternal() {
        Rect focusRect = cameraContext.getCameraParams().getPreviewRect();
        if (focusRect != null) {
            float viewHeight = cameraContext.getCameraParams().getViewHeight();
            float viewWidth = cameraContext.getCameraParams().getViewWidth();
            Rect rect = mapRectToFocusArea(focusRect, viewWidth, viewHeight);
            if (cameraParameters.getMaxNumFocusAreas() > 0) {
                Camera.Area afArea = new Camera.Area(rect, 100);
                List<Camera.Area> areaList = new ArrayList<>();
                areaList.add(afArea);
                if (cameraParameters.getMaxNumFocusAreas() > 0) {
                    cameraParameters.setFocusAreas(areaList);
                } else {
                    Logger.e(tag, "setFocusRectInternal fail getMaxNumFocusAreas is 0");
                }

                if (cameraParameters.getMaxNumMeteringAreas() > 0) {
                    cameraParameters.setMeteringAreas(areaList);
                } else {
                    Logger.e(tag, "setFocusRectInternal fail getMaxNumMeteringAreas is 0");
                }

            }

            Logger.i(tag, "setFocusRectInternal  rect:%s viewWidth:%f viewHeight:%f",
                    focusRect.toString(), viewWidth, viewHeight);
        }
    }

    /**
     * Reads the device parameters, chooses and applies preview and picture sizes, frame rate and
     * focus, then queues the frame buffers. Returns false, with the device released, when the
     * parameters cannot be read or applied; failing to queue buffers is only logged and still
     * returns true.
     */
    private boolean adjustCameraParameters() {
        if (camera == null) {
            Logger.e(tag, "adjustCameraParameters fail");
            return false;
        }

        try {
            cameraParameters = camera.getParameters();
            if (cameraParameters == null) {
                Logger.e(tag, "cameraParameters null");
                return false;
            }

            final List<Size> supportedPreviewSizes = Size.formatToGeneralSizeList(cameraParameters.getSupportedPreviewSizes());
            final List<Size> supportedPictureSizes = Size.formatToGeneralSizeList(cameraParameters.getSupportedPictureSizes());
            // Flash counts as supported whenever the device returns any list of flash modes.
            cameraContext.getCameraParams().setFlashSupported(cameraParameters.getSupportedFlashModes() != null);

            // Size lists are forwarded only when both are non-empty. Camera type 0 sends preview
            // sizes to setPictureSizes and picture sizes to setFallbackSizes, type 1 sends them to
            // setPreviewSizes and setThumbnailSizes, and other types forward nothing.
            if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty() && supportedPictureSizes != null && !supportedPictureSizes.isEmpty()) {
                if (cameraContext.getCameraParams().getCameraType() == 0) {
                    CameraUtils.setPictureSizes(supportedPreviewSizes);
                    CameraUtils.setFallbackSizes(supportedPictureSizes);
                } else if (cameraContext.getCameraParams().getCameraType() == 1) {
                    CameraUtils.setPreviewSizes(supportedPreviewSizes);
                    CameraUtils.setThumbnailSizes(supportedPictureSizes);
                }
            }

            // A user-requested preview size is used only if the device lists it exactly; otherwise
            // a size-change event is reported and the size is picked from the configured preview
            // size and size key, the same as when no size was requested.
            if (cameraContext.getCameraParams().getUserPreviewSize() != null) {
                Size oppositePreviewSize = cameraContext.getCameraParams().getUserPreviewSize();
                if (supportedPreviewSizes != null && supportedPreviewSizes.contains(oppositePreviewSize)) {
                    cameraContext.getCameraParams().setPreviewSize(oppositePreviewSize);
                } else {
                    CameraReporter.reportChangeSizeEvents(new CameraReporter.SizeChangeInfo(oppositePreviewSize.getWidth(), oppositePreviewSize.getHeight(), 1, cameraContext.getCameraParams().getCameraType(), 0));
                    cameraContext.getCameraParams().setPreviewSize(
                            CameraUtils.selectPreviewSize(supportedPreviewSizes, cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getSizeKey()));
                }
            } else {
                cameraContext.getCameraParams().setPreviewSize(
                        CameraUtils.selectPreviewSize(supportedPreviewSizes, cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getPreviewSize(), cameraContext.getConfigHolder().getSizeKey()));
            }

            // The picture size is picked from the device's picture sizes using the configured
            // picture size and the same size key.
            cameraContext.getCameraParams().setPictureSize(CameraUtils.selectPreviewSize(supportedPictureSizes, cameraContext.getConfigHolder().getPictureSize(), cameraContext.getConfigHolder().getPictureSize(), cameraContext.getConfigHolder().getSizeKey()));
            //选择合适的预览尺寸
            cameraParameters.setPreviewSize(cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight());
            //选择合适的拍照尺寸
            cameraParameters.setPictureSize(cameraContext.getCameraParams().getPictureSize().getWidth(), cameraContext.getCameraParams().getPictureSize().getHeight());
            // Keeps the camera thread's texture the same size as the chosen preview.
            cameraContext.getCameraThread().setTextureSize(cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight());

            if (callback != null) {
                // Set up callbacks for camera events
                callback.onPreviewSizeUpdate(cameraContext.getCameraParams().getPreviewSize().getWidth(),
                        cameraContext.getCameraParams().getPreviewSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation());
                Logger.i(tag, "Preview Size is " + cameraContext.getCameraParams().getPreviewSize().toString()
                        + "  Picture Size is " + cameraContext.getCameraParams().getPictureSize().toString());
            }

            // These three only edit cameraParameters, so they must run before the single
            // setParameters call below to take effect.
            configurePreviewFps();
            setAutoFocusInternal();
            setFocusRectInternal();

            if (cameraContext.getConfigHolder().isRecordingHint()) {
                cameraParameters.setRecordingHint(true);
            }

            // One call applies sizes, fps range, focus mode, areas and recording hint together; if
            // the device rejects them it throws and control goes to the release branch.
            camera.setParameters(cameraParameters);
            // The first listed preview size is recorded as the supported size.
            if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty()) {
                cameraContext.getCameraParams().setSupportedPreviewSize(supportedPreviewSizes.get(0));
            }
        } catch (Exception e) {
            Logger.e(tag, "adjustCameraParameters " + Log.getStackTraceString(e));
            try {
                camera.release();
            } catch (Exception err) {
                Logger.e(tag, "adjustCameraParameters: mCamera.release() ", err);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CameraWatchdog.getInstance().onCamera1Closed(camera);
            }
            this.camera = null;
            return false;
        }

        // Three callback buffers are queued for the buffered preview callback, each holding one
        // NV21 frame of width*height*12/8 bytes; e.g. 1280x720 gives 921600*12/8 = 1382400 bytes.
        // onPreviewFrame hands each buffer back after copying it, so the three circulate; when
        // none is queued the camera drops frames.
        try {
            int previewFormat = ImageFormat.NV21;
            int previewSize = cameraContext.getCameraParams().getPreviewSize().getWidth() * cameraContext.getCameraParams().getPreviewSize().getHeight();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
            final int BUFFERS_TO_CREATE = 3;
            for (int i = 0; i < BUFFERS_TO_CREATE; ++i) {
                byte[] cameraBuffer = new byte[previewSize * bitsPerPixel / 8];
                camera.addCallbackBuffer(cameraBuffer);
            }
        } catch (Exception e) {
            Logger.e(tag, "adjustCameraParameters: ", e);
        }
        return true;
    }

    /**
     * A positive preview override beats a positive capture override, which beats the configured
     * rate; e.g. config 30, preview override 0 and capture override 24 give 24. The frame stats
     * load the device's legacy ranges, and the first of them divided by 1000 is stored as the
     * preview fps before a range is picked.
     */
    private void configurePreviewFps() {
        int targetFps = cameraContext.getConfigHolder().getPreviewFps();
        int previewFpsOverride = cameraContext.getCameraParams().getPreviewFpsOverride();
        int captureFpsOverride = cameraContext.getCameraParams().getCaptureFpsOverride();
        if (previewFpsOverride > 0) {
            targetFps = previewFpsOverride;
        } else if (captureFpsOverride > 0) {
            targetFps = captureFpsOverride;
        }

        cameraContext.getFrameStats().loadLegacyRanges(cameraParameters);

        cameraContext.getCameraParams().setPreviewFps(cameraContext.getFrameStats().getFirstFps() / 1000);
        updatePreviewFpsInternal(targetFps);
    }

    /**
     * Picks a fixed fps range for targetFps and writes it into cameraParameters, or leaves range
     * selection to the device; returns 0 on each path.
     */
    private int updatePreviewFpsInternal(int targetFps) {
        Logger.i(tag, "updatePreviewFpsInternalNew fps: " + targetFps);
        if (camera == null) {
            Logger.e(tag, "updatePreviewFpsInternal fail mCamera is null");
            return 0;
        }

        boolean isLiveScence = NullSafeOps.safeStringEquals("live", cameraContext.getCameraParams().getBusinessType());
        boolean isInWhiteList = CameraDynamicConfigManager.getInstance().getFpsConfig().getEnabled();
        // A non-positive target falls back by business type: 15 for the live type, 30 otherwise.
        if (targetFps <= 0) {
            targetFps = isLiveScence ? 15 : 30;
        }

        Resolution fpsRange = null;
        // When the dynamic fps config is enabled no range is searched at all; otherwise the live
        // type asks for a fallback range and other types for a matching one.
        if (!isInWhiteList) {
            if (isLiveScence) {
                fpsRange = cameraContext.getFrameStats().findFallbackRange(targetFps);
            } else {
                fpsRange = cameraContext.getFrameStats().findMatchingRange(targetFps);
            }
        }
        // Without a range, auto fps is recorded with current fps 0 and cameraParameters keep their
        // existing range.
        if (fpsRange == null) {
            cameraContext.getCameraParams().setAutoFps(true);
            cameraContext.getCameraParams().setCurrentFps(0);
            cameraContext.getCameraParams().setTargetFps(targetFps);
            cameraContext.getStatsCollector().setTargetFps(targetFps);
            if (isInWhiteList) {
                Logger.i(tag, "fpsRange is auto select (in device white-list) ");
            } else {
                Logger.i(tag, "fpsRange is auto select (no match fpsRange found) ");
            }
        } else {
            cameraContext.getCameraParams().setAutoFps(false);
            cameraContext.getCameraParams().setCurrentFps(targetFps);
            cameraContext.getCameraParams().setTargetFps(targetFps);
            cameraContext.getStatsCollector().setTargetFps(targetFps);
            try {
                // Range bounds are in thousandths of a frame per second, as the legacy API
                // expects; e.g. a range of 15000..30000 logs [15, 30] and passes 30 to
                // onFpsUpdate.
                cameraParameters.setPreviewFpsRange(fpsRange.getWidth(), fpsRange.getHeight());
                int orientation = fpsRange.getHeight() / 1000;
                Logger.i(tag, "onPreviewFpsUpdated fix fps 3: [" + fpsRange.getWidth() / 1000 + ", " + fpsRange.getHeight() / 1000 + "]");
                callback.onFpsUpdate(orientation);
            } catch (Exception e) {
                Logger.e(tag, "updatePreviewFpsInternalNew Exception " + Log.getStackTraceString(e));
                return 0;
            }
        }

        return 0;
    }

    /**
     * The buffered callback is installed before preview starts, so the first frame already reaches
     * onPreviewFrame. Returns code 32 without a camera; a failed start releases the device and
     * returns 33.
     */
    private Pair<Boolean, Integer> startPreview() {
        Logger.i(tag, "startPreview captureDataType:" + cameraContext.getConfigHolder().getCaptureDataType());
        if (camera == null) {
            Logger.e(tag, "startPreview fail");
            return new Pair<>(false, 32);
        }

        try {
            setPreviewCallbackWithBuffer();
            SensitiveApiGuard.startCameraPreview(camera);
        } catch (RuntimeException exception) {
            Logger.e(tag, "startPreview " + Log.getStackTraceString(exception));
            try {
                camera.release();
            } catch (Exception e) {
                Logger.e(tag, "startPreview: mCamera.release() ", e);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CameraWatchdog.getInstance().onCamera1Closed(camera);
            }
            this.camera = null;
            return new Pair<>(false, 33);
        }

        Logger.i(tag, "startPreview finish");
        return new Pair<>(true, 0);
    }

    /**
     * Resets the frame-interval stats, so the first frame after each start counts an interval of
     * 0.
     */
    private void setPreviewCallbackWithBuffer() {
        if (camera == null) {
            return;
        }
        maxFrameInterval = 0;
        lastFrameTime = 0;
        // Only arrays queued through addCallbackBuffer are filled; each filled one is routed to
        // onPreviewFrame.
        camera.setPreviewCallbackWithBuffer(
                (data, callbackCamera) -> onPreviewFrame(data, callbackCamera));
    }

    /**
     * 计算画面的旋转角度
     */
    private int getDisplayOrientation(Camera.CameraInfo cameraInfo, int currentScreenOrientation) {
        int displayOrientation;
        // Front camera: the sum is mirrored by subtracting from 360, e.g. sensor 270 with screen
        // 90 gives (270+90)%360=0 and stays 0, while sensor 270 with screen 0 gives 270 and then
        // 90. Back camera: sensor 90 with screen 270 gives (90-270+360)%360=180; adding 360 keeps
        // the dividend non-negative.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (cameraInfo.orientation + currentScreenOrientation) % 360;
            // The outer modulo turns a result of 360 back into 0.
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - currentScreenOrientation + 360) % 360;
        }

        return displayOrientation;
    }

    /**
     * Maps 0 to off, 1 to on, 2 to torch and 3 to auto; any other value also yields off.
     */
    private String toFlashModeName(int modeType) {
        if (modeType == 2) {
            return Parameters.FLASH_MODE_TORCH;
        } else if (modeType == 1) {
            return Parameters.FLASH_MODE_ON;
        } else if (modeType == 0) {
            return Parameters.FLASH_MODE_OFF;
        } else if (modeType == 3) {
            return Parameters.FLASH_MODE_AUTO;
        }

        return Parameters.FLASH_MODE_OFF;
    }

    /**
     * Reads fresh parameters, sets the rect with weight 100 as focus and metering area where
     * supported, and applies them without starting a focus scan. Action 24 is reported 4 when
     * focus areas are unsupported and 0 after setParameters, or 8 when an exception is thrown.
     */
    private void applyAfAeRect(Rect rect) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Area afArea = new Camera.Area(rect, 100);
            List<Camera.Area> areaList = new ArrayList<>();
            areaList.add(afArea);
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areaList);
            } else {
                cameraContext.getReporter().reportActionResult(24, 4);
                Logger.e(tag, "setAFAERectInternal fail getMaxNumFocusAreas is 0");
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areaList);
            } else {
                Logger.e(tag, "setAFAERectInternal fail getMaxNumMeteringAreas is 0");
            }
            camera.setParameters(parameters);
            cameraContext.getReporter().reportActionResult(24, 0);
        } catch (Exception exception) {
            cameraContext.getReporter().reportActionResult(24, 8);
            Logger.e(tag, "setAFAERectInternal", exception);
        }
    }

    /**
     * Builds a square of side 2*FOCUS_WEIGHT_NORMAL in camera space at the touch. With 100, a
     * touch mapping to (0, 0) gives left=top=-100 and the rect -100,-100,100,100; one mapping to
     * (950, 0) gets left 800, so it spans 800..1000.
     */
    private Rect buildTouchRect(double x, double y, float viewWidth, float viewHeight, int FOCUS_WEIGHT_NORMAL) {
        int[] mapPoint = mapPointToCameraCoords(x, y, viewWidth, viewHeight);
        int left = clampFocusCoord(NullSafeOps.safeIntArrayGet(mapPoint, 0), FOCUS_WEIGHT_NORMAL);
        int top = clampFocusCoord(NullSafeOps.safeIntArrayGet(mapPoint, 1), FOCUS_WEIGHT_NORMAL);
        return new Rect(left, top, left + FOCUS_WEIGHT_NORMAL * 2, top + FOCUS_WEIGHT_NORMAL * 2);
    }

    /**
     * Maps two opposite corners separately, then the swaps keep left<=right and top<=bottom
     * whatever order the mapping yields for each axis.
     */
    private Rect mapRectToFocusArea(Rect rect, float viewWidth, float viewHeight) {
        int[] points = mapPointToCameraCoords(rect.left, rect.top, viewWidth, viewHeight);
        int[] oppositePoints = mapPointToCameraCoords(rect.right, rect.bottom, viewWidth, viewHeight);
        int left = NullSafeOps.safeIntArrayGet(points, 0);
        int right = NullSafeOps.safeIntArrayGet(oppositePoints, 0);
        if (left > right) {
            int swap = left;
            left = right;
            right = swap;
        }
        int top = NullSafeOps.safeIntArrayGet(points, 1);
        int bottom = NullSafeOps.safeIntArrayGet(oppositePoints, 1);
        if (top > bottom) {
            int swap = top;
            top = bottom;
            bottom = swap;
        }
        return new Rect(left, top, right, bottom);
    }

    private int[] mapPointToCameraCoords(double x, double y, float viewWidth, float viewHeight) {
        int[] point = new int[2];
        // Screen coordinates
        final Size uiSize = new Size((int) viewWidth, (int) viewHeight);
        // RectMapper turns the view point into preview pixel coordinates using the sensor
        // orientation.
        int[] cameraCoords = RectMapper.mapPoint(x, y, uiSize, cameraContext.getCameraParams().getPreviewSize(), cameraContext.getCameraParams().getSensorOrientation());

        // Camera coordinates which range from (-1000, -1000) to (1000, 1000)
        final int mapMax = 2000;
        final int mapMin = -1000;
        // Division is in float, so with a preview width of 1280, x=640 gives 0.5*2000-1000 = 0,
        // x=0 gives -1000 and x=1280 gives 1000; the height axis works the same way.
        point[0] = Double.valueOf(NullSafeOps.safeIntArrayGet(cameraCoords, 0) / (float) cameraContext.getCameraParams().getPreviewSize().getWidth() * mapMax + mapMin).intValue();
        point[1] = Double.valueOf(NullSafeOps.safeIntArrayGet(cameraCoords, 1) / (float) cameraContext.getCameraParams().getPreviewSize().getHeight() * mapMax + mapMin).intValue();
        return point;
    }

    /**
     * Runs a one-shot focus on focusRect: only when the current mode is an auto-style mode does it
     * switch to macro, set the rect as focus and metering area, apply and start autoFocus. The
     * mode before the switch is captured so onFocusAreaResult can restore it when hasCallback is
     * true.
     */
    private void setFocusArea(Rect focusRect, int focusWeight, boolean hasCallback) {
        Logger.d(tag, "setFocusArea focusWeight:" + focusWeight + " rect: " + focusRect);
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (checkIfSupportAutoFocus(parameters)) {
                String previousMode = parameters.getFocusMode();
                //求取出当前正在使用的的对焦模式
                Logger.i(tag, "use FOCUS_MODE_MACRO");
                parameters.setFocusMode(Parameters.FOCUS_MODE_MACRO);
                if (parameters.getMaxNumFocusAreas() > 0) {
                    Camera.Area afArea = new Camera.Area(focusRect, focusWeight);
                    List<Camera.Area> areaList = new ArrayList<>();
                    areaList.add(afArea);
                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusAreas(areaList);
                    } else {
                        Logger.e(tag, "setFocusArea fail getMaxNumFocusAreas is 0");
                    }
                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        parameters.setMeteringAreas(areaList);
                    } else {
                        Logger.e(tag, "setFocusArea fail getMaxNumMeteringAreas is 0");
                    }
                    // An earlier scan is cancelled before the new areas are applied and a new scan
                    // is started.
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.autoFocus(
                            (b, callbackCamera) -> onFocusAreaResult(hasCallback, previousMode, b, callbackCamera));
                } else {
                    // Without focus-area support the scan is never started, so no result callback
                    // follows; this is reported as 14/4.
                    cameraContext.getReporter().reportActionResult(14, 4);
                }
            } else {
                Logger.i(tag, "setFocusArea unsupported");
                if (callback != null) {
                    callback.onCloseNotify(0);
                }
                cameraContext.getReporter().reportActionResult(14, 4);
            }
        } catch (Exception e) {
            Logger.e(tag, "setFocusArea", e);
            // An exception notifies the callback with 3 and reports 14/8.
            if (callback != null) {
                callback.onCloseNotify(3);
            }
            cameraContext.getReporter().reportActionResult(14, 8);
        }
    }

    //Checks whether the current Camera Parameters support auto focus.
    private boolean checkIfSupportAutoFocus(Camera.Parameters parameters) {
        if (parameters != null) {
            String focusMode = parameters.getFocusMode();
            if (NullSafeOps.safeStringEquals(focusMode, Parameters.FOCUS_MODE_AUTO)
                    || NullSafeOps.safeStringEquals(focusMode, Parameters.FOCUS_MODE_MACRO)
                    || NullSafeOps.safeStringEquals(focusMode, Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || NullSafeOps.safeStringEquals(focusMode, Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                Logger.i(tag, "checkIfSupportAutoFocus true");
                return true;
            }
        }

        Logger.i(tag, "checkIfSupportAutoFocus false");
        return false;
    }

    private int clampFocusCoord(int coord, int weight) {
        // Keeps the 2*weight square inside -1000..1000. Example with weight 100: coord=950 gives
        // 950+100>1000, so coord becomes 800 and the square covers 800..1000; coord=-950 becomes
        // -1000 and covers -1000..-800.
        if (Math.abs(coord) + weight > 1000) {
            if (coord > 0) {
                coord = 1000 - (weight * 2);
            } else {
                coord = -1000;
            }
        } else {
            // Make sure touchfocus.focusRect contain the touched point.
            coord -= weight;
        }
        return coord;
    }

    /**
     * Called from the autofocus callback, so the camera may have been closed meanwhile; isOpened
     * and the null check skip the restore then, and a failed setParameters is only logged.
     */
    private void restorePreviousFocusMode(String previousMode) {
        if (!isOpened()) {
            return;
        }
        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(previousMode);
            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.e(tag, "restorePreviousFocusMode: ", e);
            // suppress
        }
    }

    /**
     * 0 selects continuous picture and 1 auto; any other value reapplies the current mode.
     * getParameters runs outside the try, so its exceptions reach the caller, where
     * setAutoFocusModeImpl catches them.
     */
    private void setFocusMode(int focusModeValue) {
        if (camera == null) {
            return;
        }
        Camera.Parameters cameraParameters = camera.getParameters();
        if (cameraParameters == null) {
            return;
        }
        String realFocusMode = cameraParameters.getFocusMode();
        if (focusModeValue == 0) {
            realFocusMode = Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (focusModeValue == 1) {
            realFocusMode = Parameters.FOCUS_MODE_AUTO;
        }
        cameraParameters.setFocusMode(realFocusMode);
        try {
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            Logger.e(tag, "setFocusMode: ", e);
            // suppress
        }
    }

    /**
     * Reports 21/0 after starting or stopping; an exception from the device call skips that report
     * and propagates to setAutoFocusModeImpl, which reports 21/8.
     */
    private void setFaceDetection(boolean enableFaceDetection) {
        if (camera == null) {
            return;
        }

        if (enableFaceDetection) {
            camera.startFaceDetection();
        } else {
            camera.stopFaceDetection();
        }
        cameraContext.getReporter().reportActionResult(21, 0);
    }

    /**
     * Autofocus result: reports 14/0 on success or 14/15 on failure, notifies the callback with 1
     * or 2 respectively, and restores the pre-macro mode only on the manualFocusImpl path.
     */
    private void onFocusAreaResult(boolean hasCallback, String previousMode, boolean b, Camera callbackCamera) {
        Logger.i(tag, "setFocusArea result:%b", b);
        if (!b) { //AutoFocus失败
            cameraContext.getReporter().reportActionResult(14, 15);
        } else {
            cameraContext.getReporter().reportActionResult(14, 0);
        }
        if (callback != null) {
            callback.onCloseNotify(!b ? 2 : 1);
        }

        if (hasCallback) {
            restorePreviousFocusMode(previousMode);
        }
    }

    /**
     * JPEG callback from takePictureImpl. The bytes are copied into a direct buffer and handed
     * over as format 4 with the stored picture size and rotation 0; with no listener nothing is
     * delivered, but preview is still restarted.
     */
    private void onPictureTaken(PreviewDataListener listener, byte[] bytes, Camera callbackCamera) {
        ByteBuffer byteBuffer = null;

        if (listener != null) {
            Logger.i(tag, "takePictureInternal success");
            final int dataFormatJpeg = 4;
            final int rotation = 0;
            byteBuffer = ByteBuffer.allocateDirect(bytes.length);
            byteBuffer.put(bytes);
            listener.onBufferReady(byteBuffer, dataFormatJpeg, cameraContext.getCameraParams().getPictureSize().getWidth(),
                    cameraContext.getCameraParams().getPictureSize().getHeight(), rotation);
            cameraContext.getReporter().reportActionResult(23, 0);
        }
        // Restart preview.
        try {
            // The legacy API stops preview after a capture, so without this restart the frame
            // callbacks would not resume; a failure is reported as 23/10.
            SensitiveApiGuard.startCameraPreview(callbackCamera);
        } catch (RuntimeException exception) {
            Logger.e(tag, "takePicture startPreview", exception);
            cameraContext.getReporter().reportActionResult(23, 10);
        }
    }

    /**
     * Runs for each filled callback buffer. Frames from a camera other than the field, or arriving
     * while isOpened is false, are ignored and their buffer is not queued again.
     */
    private void onPreviewFrame(byte[] bytes, Camera callbackCamera) {
        if (callbackCamera != camera) {
            Logger.e(tag, "Callback from a different camera. This should never happen.");
            return;
        }
        if (!isOpened()) {
            Logger.e(tag, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }

        // The first frame after a reset sets lastFrameTime to now, so its interval is 0; later
        // frames measure from the previous one, e.g. frames at 1000, 1033 and 1100 ms give
        // intervals 33 and 67 and a maximum of 67.
        if (lastFrameTime == 0) {
            lastFrameTime = SystemClock.elapsedRealtime();
        }
        long interval = (SystemClock.elapsedRealtime() - lastFrameTime);
        if (interval > maxFrameInterval) {
            maxFrameInterval = interval;
        }
        lastFrameTime = SystemClock.elapsedRealtime();

        // First frame since open: its time is recorded and, if the open report has not been sent,
        // three durations are reported, each -1 when no open start time was recorded.
        if (!cameraContext.getCameraParams().isFirstFrameListened()) {
            cameraContext.getCameraParams().setFirstFrameTime(lastFrameTime);
            Logger.i(tag, "listenForFirstYUVFrame.");
            cameraContext.getCameraParams().setFirstFrameListened(true);

            if (!cameraContext.getCameraParams().isOpenReportDone()) {
                Map<String, Long> params = new HashMap<>();
                final long openStartTime = cameraContext.getCameraParams().getOpenTime();
                NullSafeOps.safeMapPut(params, "from_open_to_opened", openStartTime > 0 ? (cameraContext.getCameraParams().getOpenedTime() - openStartTime) : -1L);
                NullSafeOps.safeMapPut(params, "from_opened_to_frame", openStartTime > 0 ? (cameraContext.getCameraParams().getFrameTime() - cameraContext.getCameraParams().getOpenedTime()) : -1L);
                NullSafeOps.safeMapPut(params, "from_open_to_frame", openStartTime > 0 ? (cameraContext.getCameraParams().getFrameTime() - openStartTime) : -1L);
                cameraContext.getReporter().reportFstFrameEvent(params);
            }
        }

        VideoFrame videoFrame = null;
        if (cameraContext.getConfigHolder().getCaptureDataType() == 0) {
            try {
                // Capture type 0 wraps the data in a ByteBuffer, taken from the shared pool when
                // enabled or freshly allocated as a direct buffer; rewind moves the position back
                // to 0 so readers start at the first byte.
                if (cameraContext.getCameraParams().isUseByteBufferPool()) {
                    ByteBufferPool.BufferEntry bufferEntry = ByteBufferPool.getInstance().acquireBuffer(bytes.length);
                    bufferEntry.buffer.put(bytes);
                    bufferEntry.buffer.rewind();

                    // lastFrameTime is in elapsedRealtime milliseconds; multiplying by 1000000
                    // gives nanoseconds, e.g. 5000 ms becomes 5000000000.
                    videoFrame = new VideoFrame(1, bufferEntry,
                            cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation(), lastFrameTime * 1000000);
                } else {
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
                    byteBuffer.put(bytes);
                    byteBuffer.rewind();
                    videoFrame = new VideoFrame(1, byteBuffer,
                            cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation(), lastFrameTime * 1000000);
                }
            } catch (OutOfMemoryError e) {
                Logger.e(tag, " out of memory 1", e);
                ByteBufferPool.getInstance().clear();
            }
        } else {
            try {
                // Other capture types copy into a heap array; with cropping enabled and a positive
                // screen size, the NV21 data is cut to the rect from computeCropRect and the frame
                // carries the crop's width and height instead of the preview size.
                byte[] buffer = new byte[bytes.length];
                System.arraycopy(bytes, 0, buffer, 0, bytes.length);
                if (cameraContext.getConfigHolder().isCropEnabled() && cameraContext.getScreenWidth() > 0 && cameraContext.getScreenHeight() > 0) {
                    CameraUtils.CropRect crop = CameraUtils.computeCropRect(
                            cameraContext.getCameraParams().getSensorOrientation(),
                            cameraContext.getCameraParams().getPreviewSize().getWidth(),
                            cameraContext.getCameraParams().getPreviewSize().getHeight(),
                            cameraContext.getScreenWidth(),
                            cameraContext.getScreenHeight());

                    byte[] cropped = CameraUtils.cropNv21(
                            buffer,
                            cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(),
                            crop.left, crop.top, crop.width, crop.height);
                    videoFrame = new VideoFrame(1, cropped,
                            crop.width, crop.height, cameraContext.getCameraParams().getSensorOrientation(),
                            lastFrameTime * 1000000);
                } else {
                    videoFrame = new VideoFrame(1, buffer,
                            cameraContext.getCameraParams().getPreviewSize().getWidth(), cameraContext.getCameraParams().getPreviewSize().getHeight(), cameraContext.getCameraParams().getSensorOrientation(), lastFrameTime * 1000000);
                }
            } catch (OutOfMemoryError e) {
                Logger.e(tag, " out of memory 2", e);
                ByteBufferPool.getInstance().clear();
            }
        }

        // Only a frame that was built is delivered, and only when a callback is set.
        if (videoFrame != null && callback != null) {
            callback.onFrameArrived(videoFrame);
        }

        try {
            // Returns the array to the camera's queue; every copy above has finished, so the
            // camera may overwrite it with the next frame.
            callbackCamera.addCallbackBuffer(bytes);
        } catch (Exception e) {
            Logger.e(tag, "listenForYUVFrames: callbackCamera.addCallbackBuffer ", e);
            // suppress
        }
    }

    @Override
    protected void startFocusAt(Rect focusRect, float viewWidth, float viewHeight, long intervalMills) {
        Logger.i(tag, "manualFocusInternal rect:%s viewWidth:%f viewHeight:%f intervalMills:%d",
                focusRect.toString(), viewWidth, viewHeight, intervalMills);
        Rect rect = mapRectToFocusArea(focusRect, viewWidth, viewHeight);
        setFocusArea(rect, 100, false);
    }

    @Override
    protected void manualFocusImpl(Rect focusRect, float viewWidth, float viewHeight) {
        Logger.i(tag, "manualFocus2Internal rect:%s viewWidth:%f viewHeight:%f ", focusRect.toString(),
                viewWidth, viewHeight);
        Rect rect = mapRectToFocusArea(focusRect, viewWidth, viewHeight);
        setFocusArea(rect, 100, true);
    }

    @Override
    protected void setAfAeRectImpl(float x, float y, float viewWidth, float viewHeight) {
        Logger.i(tag, "setAFAERectInternal x:%f y:%f viewWidth:%f viewHeight:%f", x, y, viewWidth, viewHeight);
        Rect rect = buildTouchRect(x, y, viewWidth, viewHeight, 100);
        this.applyAfAeRect(rect);
    }

    @Override
    protected void setZoomImpl(float ratio) {
        Logger.i(tag, "setZoomInternal: " + ratio);
        Camera camera = this.camera;
        if (camera == null) {
            Logger.e(tag, "setZoomInternal fail camera is null");
            return;
        }

        Parameters parameter = null;
        try {
            parameter = camera.getParameters();
        } catch (Exception exception) {
            Logger.e(tag, "setZoomInternal getParameters fail exception:" + Log.getStackTraceString(exception));
            cameraContext.getReporter().reportActionResult(18, 8);
        }

        if (parameter != null && parameter.isZoomSupported()) {
            List<Integer> zooms = parameter.getZoomRatios();
            int maxZoom = parameter.getMaxZoom();
            // Maps the user ratio linearly onto the zoom-ratio table. The first entry is 1x, and
            // readMaxZoom() is the top ratio. Example: table 100..400 with max index 30 and
            // readMaxZoom 4.0, ratio 2.5 gives 100+1.5/3*300=250. That is applied only if 250 is
            // an exact entry, because indexOf must not return -1.
            int ratioInt = (int) (UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, 0)) + (((float) ratio - 1) / (readMaxZoom() - 1) * (UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, maxZoom)) - UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, 0)))));
            // Clamping covers ratios outside 1..max; e.g. ratio 0.5 with the table 100..400 and
            // max 4.0 computes 100-0.5/3*300 = 50, which is raised to 100.
            if (ratioInt < UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, 0))) {
                ratioInt = UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, 0));
            }
            if (ratioInt > UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, maxZoom))) {
                ratioInt = UnboxGuard.unboxInt(NullSafeOps.safeListGet(zooms, maxZoom));
            }

            // Smooth zoom animates to the index through startSmoothZoom; otherwise the index is
            // written into the parameters. In both branches a value absent from the table changes
            // nothing and reports nothing.
            if (parameter.isSmoothZoomSupported()) {
                camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                    @Override
                    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                    }
                });
                if (zooms.indexOf(ratioInt) != -1) {
                    try {
                        camera.startSmoothZoom(zooms.indexOf(ratioInt));
                        cameraContext.getCameraParams().setZoomRatio(ratio);
                        cameraContext.getReporter().reportActionResult(18, 0);
                    } catch (Exception exception) {
                        Logger.e(tag, "setZoomInternal fail 1 exception:" + Log.getStackTraceString(exception));
                        cameraContext.getReporter().reportActionResult(18, 8);
                    }
                }
            } else {
                if (zooms.indexOf(ratioInt) != -1) {
                    try {
                        parameter.setZoom(zooms.indexOf(ratioInt));
                        camera.setParameters(parameter);
                        cameraContext.getCameraParams().setZoomRatio(ratio);
                        cameraContext.getReporter().reportActionResult(18, 0);
                    } catch (Exception exception) {
                        Logger.e(tag, "setZoomInternal fail 2 exception:" + Log.getStackTraceString(exception));
                        cameraContext.getReporter().reportActionResult(18, 8);
                    }
                }
            }
        } else {
            this.cameraContext.getReporter().reportActionResult(18, 4);
        }
    }

    @Override
    protected void setAutoFocusModeImpl(boolean faceDetect) {
        try {
            Logger.i(tag, "setAutoFocusModeInternal ", faceDetect);
            setFocusMode(0);
            setFaceDetection(faceDetect);
        } catch (Exception exception) {
            Logger.e(tag, "setAutoFocusMode ", exception);
            cameraContext.getReporter().reportActionResult(21, 8);
        }
    }

    /**
     * Returns the current compensation as a fraction of the device range; e.g. -12..12 with
     * current 0 gives 12/24 = 0.5 and current -12 gives 0. A range whose max is not above its min
     * returns 0 with report 22/13; no camera or an exception also returns 0.
     */
    public float getExposureScale() {
        if (camera != null) {
            try {
                Parameters parameter = camera.getParameters();
                if (parameter != null) {
                    int currentValue = parameter.getExposureCompensation(); //camera1以步长为单位
                    int minValue = parameter.getMinExposureCompensation(); //camera1以步长为单位
                    int maxValue = parameter.getMaxExposureCompensation(); //camera1以步长为单位
                    if (maxValue > minValue) {
                        cameraContext.getReporter().reportActionResult(22, 0);
                        return ((float) (currentValue - minValue)) / (maxValue - minValue);
                    } else {
                        cameraContext.getReporter().reportActionResult(22, 13);
                        return 0;
                    }
                }
            } catch (Exception exception) {
                Logger.e(tag, "getExposureScale excep:" + Log.getStackTraceString(exception));
                cameraContext.getReporter().reportActionResult(22, 8);
            }
        }
        return 0;
    }

    @Override
    public Map<String, Float> getCustomParams() {
        Map<String, Float> paramMap = new HashMap<>();
        NullSafeOps.safeMapPut(paramMap, "max_frame_interval", (float) maxFrameInterval);
        maxFrameInterval = 0;
        return paramMap;
    }

    @Override
    public void preLoadCameraImpl(int cameraType, String sizeKey, BrightnessListener callback) {
    }

    @Override
    public void fastChangeSizeTo1080pImpl(boolean brute, TorchStateListener callback) {
        callback.onTorchChanged(false);
    }

    /**
     * Returns the top zoom-ratio entry divided by 100, e.g. 400 gives 4.0; a result below 1 is
     * multiplied by 10, so an entry of 40 also gives 4.0. Returns 1 with no camera, without zoom
     * support (reported 15/4) or on an exception (15/8).
     */
    public float readMaxZoom() {
        if (camera == null) {
            Logger.e(tag, "getMaxZoom fail");
            return 1;
        }

        try {
            Camera.Parameters parameters = this.camera.getParameters();
            if (parameters == null || !parameters.isZoomSupported()) {
                this.cameraContext.getReporter().reportActionResult(15, 4);
                return 1;
            }

            Float maxZoom = parameters.getZoomRatios().get(parameters.getMaxZoom()) / 100f;  // Google的doc描写：The ratio of 1.0, 1.5, 2.0, 2.5 will be {100, 150, 200, 250}
            if (maxZoom < 1) {
                maxZoom = maxZoom * 10;
            }

            this.cameraContext.getReporter().reportActionResult(15, 0);
            return maxZoom;
        } catch (Exception exception) {
            Logger.e(tag, "getMaxZoom ", exception);
            this.cameraContext.getReporter().reportActionResult(15, 8);
        }

        return 1;
    }

    @Override
    public void openCameraImpl(int targetCameraId, boolean isSelectSize, CameraOpenListener openCameraListener) {
        Logger.i(tag, "openCameraInternal targetCameraId: " + targetCameraId);
        // An already open camera is released first, so only one device is ever held.
        if (this.camera != null) {
            releaseCamera();
        }
        cameraContext.getCameraParams().setOpenStage2(0);
        //第一步 选择相机
        Pair<Boolean, Integer> chooseCameraResult = chooseCamera(targetCameraId);
        if (!UnboxGuard.unboxBoolean(chooseCameraResult.first)) {
            Logger.e(tag, "openCameraInternal error CHOOSE_CAMERA_ID_FAILED");
            if (openCameraListener != null) {
                openCameraListener.onCameraOpenError(UnboxGuard.unboxInt(chooseCameraResult.second));
            }
            return;
        }

        cameraContext.getCameraParams().setOpenStage2(1);
        //第二步 打开相机
        Pair<Boolean, Integer> openCameraResult = openCameraDevice();
        if (!UnboxGuard.unboxBoolean(openCameraResult.first)) {
            Logger.e(tag, "openCameraInternal error OPEN_CAMERA_ID_ERROR");
            if (openCameraListener != null) {
                openCameraListener.onCameraOpenError(UnboxGuard.unboxInt(openCameraResult.second));
            }
            return;
        }

        cameraContext.getCameraParams().setOpenStage2(3);
        //第三部  设置相机参数
        if (!adjustCameraParameters()) {
            Logger.e(tag, "adjustCameraParameters error SET_PARAMS_ERROR");
            if (openCameraListener != null) {
                openCameraListener.onCameraOpenError(2);
            }
            return;
        }

        //第四部 Start preview
        Pair<Boolean, Integer> startPreviewResult = startPreview();
        if (!UnboxGuard.unboxBoolean(startPreviewResult.first)) {
            Logger.e(tag, "startPreview error START_PREVIEW_ERROR");
            if (openCameraListener != null) {
                openCameraListener.onCameraOpenError(UnboxGuard.unboxInt(startPreviewResult.second));
            }
            return;
        }

        cameraContext.getCameraParams().setOpenStage2(4);
        // previewing: state 4, as Camera2 sets it once its session is configured (isOpened reads it)
        cameraContext.getCameraParams().setCameraState2(4);
        Logger.i(tag, "openCameraInternal finish");
        if (openCameraListener != null) {
            openCameraListener.onCameraOpened();
        }
    }
    @Override
    public void releaseCameraImpl() {
        Logger.i(tag, "closeCameraInternal");
        try {
            releaseCamera();
        } catch (RuntimeException e) {
            Logger.e(tag, "closeCameraInternal " + Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean pauseCaptureImpl() {
        Logger.i(tag, "pauseCaptureInternal");
        if (this.camera == null) {
            Logger.e(tag, "pauseCaptureInternal fail mCamera is null");
            this.cameraContext.getReporter().reportActionResult(25, 2);
            return false;
        }
        try {
            this.camera.stopPreview();
            Logger.e(tag, "pauseCaptureInternal success");
            this.cameraContext.getReporter().reportActionResult(25, 0);
            return true;
        } catch (Exception e) {
            Logger.e(tag, "pauseCaptureInternal fail", e);
            this.cameraContext.getReporter().reportActionResult(25, 8);
            return false;
        }
    }

    @Override
    public boolean startCaptureImpl() {
        Logger.i(tag, "startCaptureInternal");
        if (this.camera == null) {
            Logger.e(tag, "startCaptureInternal fail mCamera is null");
            this.cameraContext.getReporter().reportActionResult(26, 2);
            return false;
        }
        try {
            setPreviewCallbackWithBuffer();
            SensitiveApiGuard.startCameraPreview(camera);
            Logger.e(tag, "startCaptureInternal success");
            this.cameraContext.getReporter().reportActionResult(26, 0);
            return true;
        } catch (Exception e) {
            Logger.e(tag, "startCaptureInternal fail", e);
            this.cameraContext.getReporter().reportActionResult(26, 8);
            return false;
        }
    }

    @Override
    protected void takePictureImpl(PreviewDataListener listener) {
        Logger.i(tag, "takePictureInternal");
        try {
            if (this.camera != null) {
                camera.takePicture(
                        null,
                        null,
                        (bytes, callbackCamera) -> onPictureTaken(listener, bytes, callbackCamera));
            } else {
                Logger.e(tag, "takePicture error camera is null ");
                listener.onBufferReleased();
            }
        } catch (RuntimeException e) {
            Logger.e(tag, "takePicture RuntimeException " + Log.getStackTraceString(e));
            listener.onBufferReleased();
            cameraContext.getReporter().reportActionResult(23, 8);
        }
    }

    @Override
    protected void setFlashModeImpl(int value) {
        Logger.i(tag, "setFlashModeInternal: " + value);
        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                Logger.e(tag, "setFlashModeInternal fail parameters is null");
                return;
            }

            parameters.setFlashMode(toFlashModeName(value));
            camera.setParameters(parameters);
            cameraContext.getCameraParams().setFlashMode(value);
            cameraContext.getReporter().reportActionResult(3, 0);
        } catch (RuntimeException e) {
            Logger.e(tag, "setFlashModeInternal fail RuntimeException " + Log.getStackTraceString(e));
            cameraContext.getReporter().reportActionResult(3, 8);
        }
    }
}
