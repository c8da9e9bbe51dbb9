package com.valdanor.station.biztools.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;

import com.makeramen.roundedimageview.RoundedImageView;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.util.StartupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The custom camera as PhotoUtils opens it (route custom_camera, request 20004, the shot limit in
 * limit_cnt): the preview runs on the device's camera, a shot is saved to a file that goes back to the
 * caller in photo_list; a cancel gives back no photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomCameraJobTest.LastOpenedCamera.class)
public class CustomCameraJobTest {

    /** Robolectric's camera, keeping the device last opened so the test can feed it preview frames. */
    @Implements(Camera.class)
    public static class LastOpenedCamera extends ShadowCamera {
        static volatile Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            last = ShadowCamera.open(cameraId);
            return last;
        }
    }

    @Test
    public void aShotGoesBackToTheCallerAndACancelGivesNothing() throws Exception {
        // the agreement accepted, as StartActivity does: until then the privacy guard keeps the camera shut
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        Intent open = openFromPhotoUtils();
        assertEquals(CustomCameraActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("limit_cnt", 0));

        CustomCameraActivity camera = startWithPreview(open);
        Camera device = LastOpenedCamera.last;
        Camera.Size size = device.getParameters().getPreviewSize();
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        idle();

        // the shot is an io task of ThreadPool (doCapture): the test awaits that task, not a time budget
        Semaphore captured = new Semaphore(0);
        ((SmartExecutor) ThreadPool.getInstance().getIoExecutor()).setExecuteCallback(new SmartExecutor.ExecuteCallback() {
            @Override
            public void beforeExecute(Object task) {
            }

            @Override
            public void afterExecute(Object task) {
                if (task.getClass().getEnclosingClass() == CustomCameraActivity.class) {
                    captured.release();
                }
            }
        });
        View submit = camera.findViewById(R.id.btn_take_photo_done);
        camera.findViewById(R.id.camera_button).performClick();
        assertTrue(captured.tryAcquire(10, TimeUnit.MINUTES)); // a guard against a hang only
        idle(); // the saved photo is handed to the screen on the main looper
        assertEquals(View.VISIBLE, submit.getVisibility());

        // a second shot looked at, then the first one deleted: the border stays on the one looked at
        camera.findViewById(R.id.camera_button).performClick();
        assertTrue(captured.tryAcquire(10, TimeUnit.MINUTES));
        idle();
        RecyclerView shots = camera.findViewById(R.id.rv_photos_overview);
        shots.getChildAt(1).performClick();
        idle();
        shots.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        idle();
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        ((DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("rmPicDialog"))
                .getView().findViewById(R.id.tv_normal_confirm).performClick();
        idle();
        assertEquals(1, shots.getChildCount());
        assertTrue("the photo looked at keeps its border", ((RoundedImageView) shots.getChildAt(0).findViewById(R.id.iv_photo)).getBorderWidth() > 0);
        submit.performClick();

        ShadowActivity shot = shadowOf(camera);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shot.getResultCode());
        ArrayList<String> photos = shot.getResultIntent().getStringArrayListExtra("photo_list");
        assertEquals(1, photos.size());
        assertTrue(new File(photos.get(0)).length() > 0);
        assertEquals(-1, shot.getResultIntent().getIntExtra("open_camera_error_code", 0));

        CustomCameraActivity cancelled = startWithPreview(open);
        cancelled.onBackPressed();
        ShadowActivity cancel = shadowOf(cancelled);
        assertEquals(Activity.RESULT_CANCELED, cancel.getResultCode());
        assertNull(cancel.getResultIntent().getStringArrayListExtra("photo_list"));
    }

    /** The caller's chooser, its custom-camera entry tapped: the activity it starts for result. */
    private static Intent openFromPhotoUtils() {
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhotoUtils.showCustomCameraChooser(caller, 3);
        idle();
        DialogFragment chooser = (DialogFragment) caller.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog");
        assertNotNull(chooser);
        chooser.getView().findViewById(R.id.tv_photo).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(20004, started.requestCode);
        return started.intent;
    }

    private static CustomCameraActivity startWithPreview(Intent intent) throws Exception {
        LastOpenedCamera.last = null;
        ActivityController<CustomCameraActivity> controller = Robolectric.buildActivity(CustomCameraActivity.class, intent).setup();
        CustomCameraActivity camera = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((android.view.SurfaceView) camera.findViewById(R.id.capture_surface_v)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // the app takes frames once its camera reports open (state set on the camera thread after the preview starts)
        java.lang.reflect.Field device = CustomCameraView.class.getDeclaredField("camera");
        device.setAccessible(true);
        BaseXCamera xCamera = (BaseXCamera) device.get(camera.findViewById(R.id.camera_view));
        waitFor(() -> LastOpenedCamera.last != null && xCamera.isCameraOpened());
        assertFalse(camera.isFinishing());
        return camera;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000; // the camera's open on its own thread
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
