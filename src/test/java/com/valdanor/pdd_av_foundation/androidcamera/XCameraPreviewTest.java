package com.valdanor.pdd_av_foundation.androidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;


import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Camera preview as the scan pages use it: the camera is created with the scan page's config,
 * opened on a surface, and the device's preview frames reach the page's frame listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XCameraPreviewTest.LastOpenedCamera.class)
public class XCameraPreviewTest {

    /** Robolectric's camera, keeping the device last opened so the test can feed it frames. */
    @Implements(Camera.class)
    public static class LastOpenedCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            last = ShadowCamera.open(cameraId);
            return last;
        }
    }

    @Test
    public void openedPreviewDeliversDeviceFramesToTheFrameListener() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the scan page is in the foreground (the camera refuses to open from the background)
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        final List<String> opened = new ArrayList<>();
        final List<BaseFrame> frames = new ArrayList<>();
        BaseXCamera camera = BaseXCamera.create(page,
                XCameraConfig.builder().setCameraMode(1).setPreviewType(0).build());
        camera.setStateListener(frames::add);
        camera.setBusinessId("station_ocr");
        camera.openCameraWithSurface(new SurfaceTexture(0), new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                opened.add("opened");
            }

            @Override
            public void onCameraOpenError(int error) {
                opened.add("error " + error);
            }
        });
        settle(() -> !opened.isEmpty() && camera.isCameraOpened());

        assertEquals("[opened]", opened.toString());
        assertTrue(camera.isCameraOpened());

        Camera device = LastOpenedCamera.last;
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        settle(() -> !frames.isEmpty());

        assertEquals(1, frames.size());
        VideoFrame frame = (VideoFrame) frames.get(0);
        assertEquals(size.width * size.height, frame.getWidth() * frame.getHeight());

        // the scan page then zooms to 1.4x; on a 1x..4x table in 0.1x steps that is the 1.4x entry
        Camera.Parameters params = device.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 30);
        StringBuilder ratios = new StringBuilder("100");
        for (int ratio = 110; ratio <= 400; ratio += 10) {
            ratios.append(',').append(ratio);
        }
        params.set("zoom-ratios", ratios.toString());
        camera.setZoom(1.4f);
        settle(() -> device.getParameters().getZoom() != 0);
        assertEquals(140, (int) device.getParameters().getZoomRatios().get(device.getParameters().getZoom()));
    }

    @Test
    public void previewFpsIsTheFrameRateTheCameraWasOpenedAt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        final List<String> opened = new ArrayList<>();
        BaseXCamera camera = BaseXCamera.create(page,
                XCameraConfig.builder().setCameraMode(1).setPreviewType(0).withPreviewFps(24).build());
        camera.openCameraWithSurface(new SurfaceTexture(0), new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                opened.add("opened");
            }

            @Override
            public void onCameraOpenError(int error) {
                opened.add("error " + error);
            }
        });
        settle(() -> !opened.isEmpty() && camera.isCameraOpened());

        assertEquals("[opened]", opened.toString());
        assertEquals(24, camera.getPreviewFps());
    }

    /** Runs the main looper until done holds (the camera works on its own thread) or 20 s have passed. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
