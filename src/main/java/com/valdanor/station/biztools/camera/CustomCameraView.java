/*
 * A FrameLayout that owns one camera instance and the capture surface it draws into, and gives its
 * host open, close, switch and flash calls. The camera is created once at construction, and if
 * creation throws, camera stays null and every camera operation here is skipped. Opening needs
 * both the camera and a live SurfaceHolder, which the surface callback stores on create and clears
 * on destroy. Calling openCamera before the surface exists only logs and reports no_surface.
 * Frames arriving through onFrame are passed on as VideoFrame to the registered listener, and open
 * errors are kept in openErrorCode for the host to read.
 */
package com.valdanor.station.biztools.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CaptureSurfaceView;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.monitor.AppLifecycle;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.util.StationBaseUtils;

/**
 * 自定义相机 view，在 view 中处理 camera - surfaceview 相关的逻辑。
 * 例如：
 * 1. 相机生命周期。
 * 2. 帧监听。
 * 3. 对焦等等。
 */
public class CustomCameraView extends FrameLayout implements FocusStatusListener, FrameListener {
    private CaptureSurfaceView surfaceView;
    private BaseXCamera camera;
    private SurfaceHolder surfaceHolder;

    /**
     * Width 1080 by height 1920, which setupSurface uses with its sides swapped.
     */
    private Size previewSize = new Size(1080, 1920);
    private boolean focusing = false;

    private CameraMediaFrameListener frameListener;
    /**
     * Starts at -1 and is set only in onCameraOpenError, so it keeps the last open error even
     * after a later successful open.
     */
    public int openErrorCode = -1;

    public CustomCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        registerCamera(context);

        LayoutInflater.from(context).inflate(R.layout.custom_camera_view, this, true);
        setupSurface();
    }

    /**
     * Mode and API type 0 are passed as given. On an exception the camera stays null and the error
     * is only logged.
     */
    private void registerCamera(Context context) {
        try {
            camera = BaseXCamera.create(context, XCameraConfig.builder().setCameraMode(0).cameraApiType(0).build());
            camera.setStateListener(this);
            camera.setFocusStatusListener(this);
            camera.setBusinessId("station_ocr");
        } catch (Exception e) {
            PLog.e("CustomCameraView", "registerXCamera error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    private void setupSurface() {
        surfaceView = this.findViewById(R.id.capture_surface_v);
        SurfaceHolder holder = surfaceView.getHolder();
        // The aspect ratio is height over width, 1920 / 1080 ≈ 1.78, and the buffer is fixed at
        // 1920 x 1080, which is previewSize with its sides swapped.
        surfaceView.setAspectRatio(previewSize.getHeight() * 1.0f / previewSize.getWidth());
        holder.setFixedSize(previewSize.getHeight(), previewSize.getWidth());

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // With the AB flag on (default true), the isCameraOpened check is bypassed, so the
                // camera opens whenever the surface is created while the app is in the foreground.
                if (camera != null
                        && (AbTest.isTrue("ab_camera_opened_fixed_5121", true) || !camera.isCameraOpened())
                        && !AppLifecycle.isAppBackground()) {
                    openCamera();
                } else {
                    PLog.e("CustomCameraView", "[onSurfaceCreated] camera is open or app is in background.");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                PLog.i("CustomCameraView", "[surfaceChanged] width = %s, height = %s", width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Closing the camera and clearing the holder here means later open or switch calls
                // abort instead of using a destroyed surface.
                if (camera != null) {
                    camera.closeCamera();
                }

                surfaceHolder = null;
            }
        });
    }

    /**
     * Open errors are stored for the host. On success the zoom is set to 1.4, and the same zoom is
     * reapplied after each switch.
     */
    public void openCamera() {
        if (camera != null && surfaceHolder != null) {
            camera.openCameraWithSurface(surfaceHolder, new CameraOpenListener() {
                @Override
                public void onCameraOpened() {
                    PLog.i("CustomCameraView", "onCameraOpened");
                    StationBaseUtils.reportCameraStatus(0, "success");
                    camera.setZoom(1.4f);
                }

                @Override
                public void onCameraOpenError(int errId) {
                    PLog.e("CustomCameraView", "[onCameraOpenError] with code: " + errId);
                    StationBaseUtils.reportCameraStatus(errId, "fail");
                    openErrorCode = errId;
                }
            });
        } else {
            PLog.i("CustomCameraView", "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", camera, surfaceHolder);
            StationBaseUtils.reportCameraStatus(0, "no_surface");
        }
    }

    public void closeCamera() {
        // With the AB flag on, close is requested even when isCameraOpened reports false.
        if (camera != null && (AbTest.isTrue("ab_camera_opened_fixed_5121", true) || camera.isCameraOpened())) {
            camera.closeCamera();
        }
    }

    /**
     * The callback runs on the UI thread only after a successful switch, with the new camera's
     * flash support. On a switch error or a missing surface it is never called.
     */
    public void switchCamera(CameraSwitchCallback cb) {
        if (camera != null && surfaceHolder != null) {
            camera.switchCameraWithSurface(surfaceHolder, new CameraSwitchListener() {
                @Override
                public void onCameraSwitched(int error) {
                    PLog.i("CustomCameraView", "onCameraSwitched, i: " +  error);
                    camera.setZoom(1.4f);
                    ConsumerUtil.acceptOnUiThread(cb, callback -> notifySwitched(callback));
                }

                @Override
                public void onCameraSwitchError(int error) {
                    PLog.e("CustomCameraView", "[onCameraSwitchError] with code: " + error);
                }

                private void notifySwitched(CameraSwitchCallback callback) {
                    callback.onSwitch(camera.isFlashSupported());
                }
            });
        } else {
            PLog.i("CustomCameraView", "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", camera, surfaceHolder);
        }
    }

    public void setFlashMode(boolean flashOn) {
        // The values 2 and 0 are passed to the camera as given for on and off. Exceptions are
        // printed and not rethrown.
        try {
            if (camera != null) {
                if (flashOn) {
                    camera.setFlashMode(2);
                } else {
                    camera.setFlashMode(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusStatus(int status) {
        // Keeps focus as a flag: status 1 starts a focus and any other status ends one. Each
        // change is logged once, so repeated 1s log nothing.
        if (status == 1) {
            if (!focusing) {
                PLog.i("CustomCameraView", "beginFocus: " + status);
                focusing = true;
            }
        } else if (focusing) {
            PLog.i("CustomCameraView", "endFocus: " + status);
            focusing = false;
        }
    }

    @Override
    public void onFrame(BaseFrame frame) {
        // Frames of other BaseFrame types are dropped, and so are VideoFrames when no listener is
        // set.
        if (frame instanceof VideoFrame) {
            if (frameListener != null) {
                frameListener.onFrame((VideoFrame) frame);
            }
        }
    }

    public void setCameraMediaFrameListener(CameraMediaFrameListener listener) {
        frameListener = listener;
    }

    public interface CameraSwitchCallback {
        void onSwitch(boolean flashSupported);
    }

    public static interface CameraMediaFrameListener {
        public void onFrame(VideoFrame videoFrame);
    }
}
