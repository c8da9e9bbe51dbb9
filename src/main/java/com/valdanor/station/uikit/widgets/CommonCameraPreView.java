/*
 * Shows a live camera preview with an optional flashlight toggle and passes video frames to a
 * registered listener. The constructor reads attributes, creates the camera, inflates the layout
 * and then wires the preview surface. The surface callbacks drive the camera: it opens when the
 * surface is created and closes when the surface is destroyed. openCamera needs both the camera
 * and a surface holder, which surfaceCreated stores and surfaceDestroyed clears. Open results go
 * to CameraReporter and the log.
 */
package com.valdanor.station.uikit.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pdd_av_foundation.monitor.AppLifecycle;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CaptureSurfaceView;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.util.CameraReporter;

/**
 * 通用相机预览类
 */
public class CommonCameraPreView extends FrameLayout implements FrameListener {
    private final static String TAG = "CameraPreView";

    private BaseXCamera camera;
    private CaptureSurfaceView surfaceView;
    /**
     * Holds the holder only between surfaceCreated and surfaceDestroyed; openCamera aborts while
     * it is null.
     */
    private SurfaceHolder surfaceHolder;
    private ImageView flashlightView;
    /**
     * Package-private; while it is null, incoming frames are dropped.
     */
    MediaFrameListener mediaFrameListener;
    /** 本控件默认的预览尺寸 */
    private Size previewSize = new Size(1080, 1920);
    private boolean showFlashlight = true;
    /**
     * Mirrors the icon state and is flipped before setTorch is called.
     */
    private boolean flashlightOn = false;

    public CommonCameraPreView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * readAttributes must run before initView, because showFlashlight decides the flashlight
     * button's visibility and whether it gets a click listener.
     */
    public CommonCameraPreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initView(context);
    }

    private void readAttributes(Context context, AttributeSet attributes) {
        if (attributes != null) {
            TypedArray array = context.obtainStyledAttributes(attributes, R.styleable.CameraPreView);
            // Reads the styleable entry at index 2, and true is used when the attribute is absent.
            showFlashlight = array.getBoolean(2, true);
            array.recycle();
        }
    }

    /**
     * The camera is created before the layout is inflated so that it is not null by the time the
     * surface callback is registered. The layout must be inflated before either findViewById call
     * can find its views.
     */
    private void initView(Context context) {
        initCamera(context);
        LayoutInflater.from(context).inflate(R.layout.station_common_camera, this, true);
        flashlightView = findViewById(R.id.common_camera_flashlight);
        if (showFlashlight) {
            flashlightView.setOnClickListener(this::onFlashlightClick);
            SafeCalls.setVisibility(flashlightView, View.VISIBLE);
        } else {
            SafeCalls.setVisibility(flashlightView, View.GONE);
        }
        initSurface();
    }

    private void initCamera(Context context) {
        XCameraConfig config = XCameraConfig.builder()
                .withPictureFormat(0)
                .setCameraMode(1)
                .setPreviewType(0)
                .build();
        // The view itself is passed to setStateListener, which is how onFrame receives frames from
        // this camera.
        camera = BaseXCamera.create(context, config);
        camera.setStateListener(this);
        camera.setBusinessId("station_ocr");
    }

    private void initSurface() {
        surfaceView = findViewById(R.id.surface_view);
        SurfaceHolder holder = surfaceView.getHolder();
        // With the default size this is 1F * 1920 / 1080, about 1.78.
        float aspectRatio = 1F * previewSize.getHeight() / previewSize.getWidth();
        surfaceView.setAspectRatio(aspectRatio);
        // The fixed buffer is set to 1920 wide and 1080 high, so the height is passed as the width
        // argument.
        holder.setFixedSize(previewSize.getHeight(), previewSize.getWidth());
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // Opening is skipped when there is no camera or the app is in the background. The
                // isCameraOpened check only applies when the flag evaluates false; with its
                // default of true, an already open camera is not tested here.
                if (camera == null || (!AbTest.isTrue("ab_camera_opened_fixed_5121", true) && camera.isCameraOpened()) || AppLifecycle.isAppBackground()) {
                    PLog.e(TAG, "[onSurfaceCreated] camera is open or app is in background.");
                    return;
                }
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                PLog.i(TAG, "[surfaceChanged] width = %s, height = %s", width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera != null) {
                    // Closing here and clearing the holder below means a later openCamera call
                    // aborts until a new surface is created.
                    camera.closeCamera();
                }
                surfaceHolder = null;
            }
        });
    }

    /**
     * Toggles the stored state and the icon first, then applies the new state to the camera.
     */
    private void onFlashlightClick(View v) {
        if (flashlightOn) {
            flashlightOn = false;
            flashlightView.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashlightOn = true;
            flashlightView.setImageResource(R.drawable.icon_flashlight_open);
        }
        setTorch(flashlightOn);
    }

    /**
     * Public so callers can retry, for example after coming back from the background. With no
     * holder it only logs and reports code 0 with "no_surface".
     */
    public void openCamera() {
        if (camera == null || surfaceHolder == null) {
            PLog.i(TAG, "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", camera, surfaceHolder);
            CameraReporter.reportOpenResult(0, "no_surface");
            return;
        }
        camera.openCameraWithSurface(surfaceHolder, new CameraOpenListener() {

            @Override
            public void onCameraOpened() {
                PLog.i(TAG, "onCameraOpened");
                CameraReporter.reportOpenResult(0, "success");
                // A fixed 1.4x zoom is applied every time the camera opens successfully.
                camera.setZoom(1.4f);
            }

            @Override
            public void onCameraOpenError(int errorCode) {
                PLog.e(TAG, "[onCameraOpenError] with code: " + errorCode);
                CameraReporter.reportOpenResult(errorCode, "fail");
            }
        });
    }

    /**
     * Does nothing when the camera is null. Any exception from setFlashMode is printed and not
     * rethrown.
     */
    public void setTorch(boolean start) {
        try {
            if (camera != null) {
                if (start) {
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
    public void onFrame(BaseFrame frame) {
        // Only VideoFrame instances are forwarded; every other frame type is ignored.
        if (frame instanceof VideoFrame) {
            VideoFrame videoFrame = (VideoFrame) frame;
            if (mediaFrameListener != null) {
                mediaFrameListener.onFrame3(videoFrame);
            }
        }
    }

    public void setCameraMediaFrameListener(MediaFrameListener listener) {
        this.mediaFrameListener = listener;
    }

    public interface MediaFrameListener {
        void onFrame3(VideoFrame videoFrame);
    }
}
