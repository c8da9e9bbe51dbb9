/*
 * Wraps a camera controller and a camera source, and forwards each preview frame and each open
 * result to one CameraCallback. The constructor builds a surface-view preview and a camera with
 * camera id 1, 15 fps and the requested preview size. openCamera opens the source, startCamera and
 * pauseCamera resume and pause the controller, and releaseCamera stops the controller and closes
 * the source. destroy tears down the controller and drops the callback, so later events go
 * nowhere. Null frames are counted, and a streak of them is turned into a single error report.
 */
package com.valdanor.pinduoduo.faceantispoofing.detect;

import android.content.Context;
import android.view.View;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.config.PreviewSettings;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.FrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.preview.SurfaceRenderView;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

/**
 * camera 数据采集
 */
public class CameraUtil implements FrameCallback, CameraOpenListener {

    /**
     * Set once the no-frame error fires, so onError(10013) is reported at most once per instance.
     */
    private boolean errorReported;

    /**
     * Counts consecutive null frames; any non-null frame resets it to zero.
     */
    private int noFrameCount;

    private final BaseXCamera preview;

    private CameraCallback callback;

    private final Size previewSize;

    private final CameraController camera;

    public CameraUtil(Context context, CameraCallback cameraCallback, int bestWidth, int bestHeight) {
        this.callback = cameraCallback;
        // The same size object goes to the camera config and later to the preview view's ratio
        // limit.
        this.previewSize = new Size(bestWidth, bestHeight);
        this.camera = CameraController.create(context,
                PreviewSettings.builder().setUseTextureView(false).setUseSurfaceView(true).build());
        this.camera.setBusinessId("face_anti_spoofing");
        // Registers this object as the frame callback, so frames arrive in onFrame2.
        this.camera.setCameraPicCallback(this);
        this.preview = BaseXCamera.create(context,
                XCameraConfig.builder().setCameraType(0)
                        .setFps(15).setAutoFocus(false).setPreviewSize(this.previewSize).setCameraId(1)
                        .build());
        camera.setXCamera(preview);
    }

    @Override
    public void onFrame2(byte[] data, int width, int height, int rotation, int imageFormat) {
        // A null frame counts toward the error: the sixth consecutive one triggers onError(10013)
        // when a callback is present.
        if (data == null) {
            ++noFrameCount;
            //连续超过5次没有获取到数据，回调错误
            if (noFrameCount > 5 && !errorReported && callback != null) {
                errorReported = true;
                callback.onError(10013);
            }
            return;
        }
        // A real frame clears the null streak but not errorReported, so a later streak reports
        // nothing.
        noFrameCount = 0;
        if (callback != null) {
            callback.onFrame(data, width, height, rotation, imageFormat);
        }
    }

    public void openCamera() {
        preview.openCamera(this);
    }

    public View getPreviewView() {
        View view = camera.getView();
        // Only a SurfaceRenderView gets the ratio limit; any other view is returned unchanged.
        if (view instanceof SurfaceRenderView) {
            SurfaceRenderView surfaceRenderView = (SurfaceRenderView) view;
            surfaceRenderView.setPreLimitRatio(previewSize);
        }
        return view;
    }

    public CameraController getCamera() {
        return camera;
    }

    public void startCamera() {
        camera.resume();
    }

    public void pauseCamera() {
        camera.pause();
    }

    /**
     * Stops the controller before closing the camera source.
     */
    public void releaseCamera() {
        camera.stop();
        if (preview != null) {
            preview.closeCamera();
        }
    }

    public void destroy() {
        camera.destroy();
        // Every callback use is null-checked, so a frame or open event arriving after destroy does
        // nothing.
        callback = null;
    }

    @Override
    public void onCameraOpenError(int i) {
        Logger.e("FaceAntiSpoofing.CameraUtil", "camera open error: " + i);
        if (callback != null) {
            callback.onCameraOpenError2(i);
        }
    }

    @Override
    public void onCameraOpened() {
        // The size and fps the camera reports after opening are only logged, never checked.
        Size size = preview.getPreviewSize();
        Logger.i("FaceAntiSpoofing.CameraUtil", "current fps: " + preview.getPreviewFps());
        Logger.i("FaceAntiSpoofing.CameraUtil", "preview size: " + size);
        //通知相机已打开
        if (callback != null) {
            callback.onCameraOpened2();
        }
    }

    public interface CameraCallback {

        void onFrame(byte[] image, int width, int height, int rotation, int imageFormat);

        /**
         * 相机异常
         *
         * @param errorCode 错误码
         */
        void onError(int errorCode);

        /**
         * 相机打开异常
         * @param errorCode 错误码
         */
        void onCameraOpenError2(int errorCode);

        /**
         * 相机打开完成
         */
        void onCameraOpened2();
    }
}
