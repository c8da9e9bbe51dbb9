/*
 * Drives a Camera2 still capture and inspects per-frame capture results for a Camera2Impl. The
 * nested callback reaches the helper only through a weak reference; on completed results it first
 * settles one-shot focus, flash and AF-lock checks armed by the setters, then advances
 * precaptureState, then stores ISO and a color-temperature estimate and updates frame mode and
 * focus notifications. The state runs 1 (wait for AF lock) to 2 (precapture triggered) to 3 (AE in
 * precapture) to 4 (picture requested). takePicture sends a still request whose completion calls
 * triggerAutoFocus, which cancels the AF trigger, resets the state to 0 and resubmits the camera's
 * request with this callback.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.camera2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.Camera2Impl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.atomicoperation.CameraCallback;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera2TakePicHelper {
    private Camera2Impl camera2Impl;
    // precapture状态
    private int precaptureState = 0;
    private PictureCaptureCallback captureCallback;
    /**
     * Stays -1 until a completed result carries color-correction gains.
     */
    private int colorTemperature = -1;
    /**
     * One-shot flags: a setter arms a check and the next completed result consumes it with
     * getAndSet(false), so each arming judges exactly one result.
     */
    private AtomicBoolean focusCheckPending = new AtomicBoolean(false);
    private AtomicBoolean flashCheckPending = new AtomicBoolean(false);
    private AtomicBoolean afLockPending = new AtomicBoolean(false);
    private int sensitivity;

    // 实现图片的捕获回调
    private static class PictureCaptureCallback extends CameraCaptureSession.CaptureCallback {

        /**
         * Weak so a pending callback does not keep the helper alive; once it is collected every
         * callback method returns without work.
         */
        private WeakReference<Camera2TakePicHelper> helper;

        public PictureCaptureCallback(Camera2TakePicHelper pHelper) {
            this.helper = new WeakReference<>(pHelper);
        }

        private void updateCaptureState(CaptureResult result) {
            Camera2TakePicHelper camera2TakePicHelper = this.helper.get();
            if (camera2TakePicHelper != null) {
                switch (camera2TakePicHelper.precaptureState) {
                    case 0: {
                        // do nothing
                        break;
                    }
                    case 1: {
                        // 等待进行AF
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        // A result without AF state takes the picture at once; AF states other
                        // than the two locked ones wait for a later result.
                        if (afState == null) {
                            camera2TakePicHelper.takePicture();
                        } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == UnboxGuard.intValue(afState)
                                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == UnboxGuard.intValue(afState)) {
                            // With AF locked (focused or not), an AE state that is present and not
                            // converged starts the precapture sequence; a converged or missing AE
                            // state goes straight to capture.
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState != null && UnboxGuard.intValue(aeState) != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                camera2TakePicHelper.triggerPrecapture();
                            } else {
                                camera2TakePicHelper.precaptureState = 4;
                                camera2TakePicHelper.takePicture();
                            }
                        }
                        break;
                    }
                    case 2: {
                        // 等待预闪结束
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Moves to 3 once AE reports precapture or flash-required, or reports
                        // nothing; any other AE state waits for a later result.
                        if (aeState == null
                                || UnboxGuard.intValue(aeState) == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                || UnboxGuard.intValue(aeState) == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            camera2TakePicHelper.precaptureState = 3;
                        }
                        break;
                    }
                    case 3: {
                        // 等待AE离开预闪状态后拍照
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Captures as soon as AE is not in precapture; state 4 then falls to
                        // default and stops further transitions.
                        if (aeState == null || UnboxGuard.intValue(aeState) != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                            camera2TakePicHelper.precaptureState = 4;
                            camera2TakePicHelper.takePicture();
                        }
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        }

        /**
         * Each flag is cleared before its check, so an exception (for example unboxing a missing
         * key, which throws NullPointerException) is logged and the check is not retried. Focus
         * reports 15 when the AF state is 0 (INACTIVE), flash reports 15 when FLASH_STATE is 0
         * (UNAVAILABLE), and AF lock reports 0 for AF states 1 or 2 (PASSIVE_SCAN,
         * PASSIVE_FOCUSED) and 15 otherwise.
         */
        private void dispatchPendingChecks(CaptureResult result) {

            Camera2TakePicHelper camera2TakePicHelper = this.helper.get();
            if (camera2TakePicHelper == null || camera2TakePicHelper.camera2Impl == null) {
                return;
            }

            if (camera2TakePicHelper.focusCheckPending.getAndSet(false)) {
                try {
                    if (result.get(CaptureResult.CONTROL_AF_STATE) == 0) {
                        camera2TakePicHelper.camera2Impl.getCameraStats().reportActionResult(21, 15);
                    } else {
                        camera2TakePicHelper.camera2Impl.getCameraStats().reportActionResult(21, 0);
                    }
                } catch (Exception e) {
                    Logger.e("Camera2TakePicHelper", e);
                }
            }

            if (camera2TakePicHelper.flashCheckPending.getAndSet(false)) {
                try {
                    if (result.get(CaptureResult.FLASH_STATE) == 0) {
                        camera2TakePicHelper.camera2Impl.getCameraStats().reportActionResult(3, 15);
                    } else {
                        camera2TakePicHelper.camera2Impl.getCameraStats().reportActionResult(3, 0);
                    }
                } catch (Exception e) {
                    Logger.e("Camera2TakePicHelper", e);
                }
            }

            if (camera2TakePicHelper.afLockPending.getAndSet(false)) {
                try {
                    int afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == 1 || afState == 2) {
                        camera2TakePicHelper.camera2Impl.getCameraStats().reportActionResult(24, 0);
                    } else {
                        camera2TakePicHelper.camera2Impl.getCameraStats().reportActionResult(24, 15);
                    }
                } catch (Exception e) {
                    Logger.e("Camera2TakePicHelper", e);
                }
            }

        }


        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            // Completed results do all the work in order: pending checks, state advance, then ISO,
            // color temperature and focus notifications.
            Camera2TakePicHelper camera2TakePicHelper = this.helper.get();
            if (camera2TakePicHelper != null) {

                dispatchPendingChecks(result);

                updateCaptureState(result);

                Camera2Impl camera2Impl = camera2TakePicHelper.camera2Impl;
                try {
                    Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (sensitivity != null) {
                        camera2TakePicHelper.sensitivity = sensitivity;
                    }
                    RggbChannelVector rggb = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                    if (rggb != null) {
                        // Reduces to ((R - B) / 2 + 0.5) * 6000 + 2000 from the red and blue
                        // gains: equal gains give 5000, red 2.0 with blue 1.0 gives 8000, and the
                        // int cast truncates.
                        camera2TakePicHelper.colorTemperature = (int) ((((rggb.getRed() - 1) / 2 * 255 - (rggb.getBlue() - 1) / 2 * 255) / 2 * 2 / 255 + 0.5f) * 6000 + 2000);
                    }
                    if (camera2Impl != null) {
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        // Comparing the Integer with a constant unboxes it, so a result without AF
                        // state throws and lands in the catch, which turns frame mode off; frame
                        // mode is on only while AF is focused-locked or passive-focused.
                        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            camera2Impl.setFrameModeEnabled(true);
                        } else {
                            camera2Impl.setFrameModeEnabled(false);
                        }
                        CameraCallback listener = camera2TakePicHelper.camera2Impl.getCameraListener();
                        if (listener == null) {
                            return;
                        }
                        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            listener.onCloseNotify(1);
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                            listener.onCloseNotify(2);
                        }
                    }
                } catch (Exception e) {
                    camera2Impl.setFrameModeEnabled(false);
                    Logger.e("get iso error ", Log.getStackTraceString(e));
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results only advance the precapture state; the checks, ISO and notifications
            // wait for the completed result.
            updateCaptureState(partialResult);
        }

    }

    public Camera2TakePicHelper(Camera2Impl pCamera2Impl) {
        Logger.i("Camera2TakePicHelper", "Camera2TakePicHelper camera2Impl");
        this.camera2Impl = pCamera2Impl;
        this.captureCallback = new PictureCaptureCallback(this);
    }

    /**
     * 取消对焦触发并重新提交请求.
     */
    private void triggerAutoFocus() {
        // Runs after each still capture completes. It writes the cancel into the camera's shared
        // request builder, returns the state machine to 0 and resubmits through
        // resetCaptureRequest even when the builder is null; errors are logged and swallowed.
        Camera2Impl camera2Impl = this.camera2Impl;
        if (camera2Impl != null) {
            try {
                if (camera2Impl.getCaptureRequestBuilder() != null) {
                    camera2Impl.getCaptureRequestBuilder()
                            .set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                }
                precaptureState = 0;
                camera2Impl.resetCaptureRequest(camera2Impl.getCaptureRequestBuilder(), this.captureCallback, camera2Impl.getHandler().getOriginHandler());
            } catch (Exception e) {
                Logger.e("Camera2TakePicHelper", e);
            }
        }
    }

    /**
     * 运行预闪序列
     */
    private void triggerPrecapture() {
        // Sets the precapture trigger on the camera's shared builder and sends one capture through
        // this helper's callback, so the AE states it yields drive states 2 and 3. The state
        // becomes 2 even when no session or builder exists, in which case no request is sent.
        Camera2Impl camera2Impl = this.camera2Impl;
        if (camera2Impl != null) {
            try {
                if (camera2Impl.getCaptureRequestBuilder() != null) {
                    // 配置启动预闪序列
                    camera2Impl.getCaptureRequestBuilder()
                            .set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                }
                precaptureState = 2;
                if (camera2Impl.getCaptureSession() != null && camera2Impl.getCaptureRequestBuilder() != null) {
                    camera2Impl.getCaptureSession().capture(camera2Impl.getCaptureRequestBuilder().build(), this.captureCallback, camera2Impl.getHandler().getOriginHandler());
                }
            } catch (Exception e) {
                Logger.e("Camera2TakePicHelper", e);
            }

        }
    }


    /**
     * 捕获照片
     */
    public boolean takePicture() {
        // Returns false when there is no camera, picture surface or session, or when building or
        // sending the request throws (a null camera device included); true only means the request
        // was queued. The request targets the picture surface with continuous-picture AF and the
        // camera's current JPEG orientation, and its callback runs on the camera handler.
        Camera2Impl camera2Impl = this.camera2Impl;
        if (camera2Impl == null || camera2Impl.getPictureSurface() == null || camera2Impl.getCaptureSession() == null) {
            return false;
        }
        try {
            final CaptureRequest.Builder captureBuilder = camera2Impl.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(camera2Impl.getPictureSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, camera2Impl.getOrientation());

            // A separate callback, so the still capture's own result feeds neither the precapture
            // state machine nor the pending checks; it only triggers the AF cancel and
            // resubmission.
            CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    triggerAutoFocus();
                }
            };
            camera2Impl.getCaptureSession().capture(captureBuilder.build(), CaptureCallback, camera2Impl.getHandler().getOriginHandler());
            return true;
        } catch (Exception e) {
            Logger.e("Camera2TakePicHelper", " takePicture ", e);
        }
        return false;
    }

    public CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return captureCallback;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * 启用该帧上聚焦的停顿检查. 之后自动重置.
     */
    public void setFocusCheckPending(boolean pending) {
        // An armed flag stays set until the next completed result, where it is cleared whether its
        // check succeeds or throws.
        focusCheckPending.set(pending);
    }

    /**
     * 启用该帧上闪光的停顿检查. 之后自动重置.
     */
    public void setFlashCheckPending(boolean pending) {
        flashCheckPending.set(pending);
    }

    /**
     * 启用该帧上AF Lock的停顿检查. 之后自动重置.
     */
    public void setAfLockPending(boolean pending) {
        afLockPending.set(pending);
    }
}
