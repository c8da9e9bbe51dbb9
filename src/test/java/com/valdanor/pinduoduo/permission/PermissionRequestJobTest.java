package com.valdanor.pinduoduo.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.pinduoduo.permission.request.PermissionRequestActivityV2;
import com.valdanor.pinduoduo.util.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A runtime permission asked as the station's screens ask it: PermissionManager opens the request
 * activity, which asks the system; the user's answer reaches the caller's callback and the
 * activity closes. A denial the system may explain again is told with the permission's toast.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestJobTest {

    private static final String CAMERA = "android.permission.CAMERA";
    /** The request code the app uses for the camera. */
    private static final int CAMERA_CODE = 3;

    private final List<String> results = new ArrayList<>();

    private PermissionRequestActivityV2 askForCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // tests share one process: activities an earlier test left open stay in the tracker (a
        // static singleton) and would be taken as the top activity to start the request from
        for (SoftReference<Activity> ref : ActivityTracker.getInstance().getActivityRefs()) {
            if (ref.get() == null || ref.get().getApplication() != app) {
                ActivityTracker.getInstance().getActivityRefs().remove(ref);
            }
        }
        // a phone has its android id, which the permission tracking reads
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a0e12b4d678");
        PermissionManager.requestPermissions(new PermissionManager.CallBack() {
            @Override
            public void onSuccessCallBack() {
                results.add("granted");
            }

            @Override
            public void onFailedCallBack() {
                results.add("denied");
            }
        }, CAMERA_CODE, CAMERA);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no request activity started", started);
        PermissionRequestActivityV2 activity = Robolectric.buildActivity(PermissionRequestActivityV2.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the system was not asked", asked);
        assertEquals(CAMERA_CODE, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        return activity;
    }

    @Test
    public void grantedPermissionReachesTheCallerAndClosesTheRequest() {
        PermissionRequestActivityV2 activity = askForCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);

        activity.onRequestPermissionsResult(CAMERA_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(1, results.size());
        assertEquals("granted", results.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void deniedPermissionIsToldAndReachesTheCallerAsAFailure() {
        PermissionRequestActivityV2 activity = askForCamera();
        // the user denied once: the system would explain and ask again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

        activity.onRequestPermissionsResult(CAMERA_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(1, results.size());
        assertEquals("denied", results.get(0));
        assertTrue(activity.isFinishing());
        // the toast is shown from the main looper, a moment later as the request page is closing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull("nothing was told", toast);
        assertEquals(activity.getString(com.valdanor.station.R.string.permission_camera_toast), ((TextView) toast.getView()).getText().toString());

        // asked again and denied for good: the standard dialog offers the settings page; laid out in a
        // phone's dialog window, its two buttons have size and their words
        PermissionRequestActivityV2 again = askForCamera();
        shadowOf(again.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        again.onRequestPermissionsResult(CAMERA_CODE, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // the shown dialog's window is attached to the screen on the main looper's next pass
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        // as a phone lays the window out: 1080 x 2339 px, the window's size as its attributes say
        WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        window.measure(MeasureSpec.makeMeasureSpec(1080, attrs.width == WindowManager.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(2339, attrs.height == WindowManager.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        String[] words = {"取消", "设置"};
        int[] buttons = {com.valdanor.station.R.id.btn_secondary, com.valdanor.station.R.id.btn_primary};
        for (int i = 0; i < 2; i++) {
            TextView button = window.findViewById(buttons[i]);
            assertTrue(words[i] + " has no size", button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
            assertEquals(words[i], button.getText().toString());
        }
    }
}
