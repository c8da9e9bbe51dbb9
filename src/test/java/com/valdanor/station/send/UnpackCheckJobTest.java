package com.valdanor.station.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Unpack check (route unpack_check, with the send task and its page parameters): with the photos
 * the check needs already taken, submitting keeps them on the send task and closes the screen;
 * photos taken with the camera are uploaded to the bucket of their file type first.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpackCheckJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        JsonObject t = new JsonObject();
        t.addProperty("task_id", 201);
        t.addProperty("task_status", "1");
        server.table("send_tasks").put("201", t);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void submitsTheGoodsPhotos() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnpackCheckActivity.class);
        intent.putExtra("task_id", "201");
        intent.putExtra("params", "{\"params\":{\"limitCount\":3,\"imgUrls\":[\"" + server.baseUrl() + "/files/g1.jpg\",\""
                + server.baseUrl() + "/files/g2.jpg\",\"" + server.baseUrl() + "/files/g3.jpg\"]}}");
        UnpackCheckActivity page = Robolectric.buildActivity(UnpackCheckActivity.class, intent).setup().get();
        assertTrue(page.findViewById(R.id.station_submit).isEnabled());

        page.findViewById(R.id.station_submit).performClick();
        JsonObject task = server.table("send_tasks").get("201");
        ApiBackend.await(() -> task.has("inspected"), 10000);
        assertTrue(task.has("inspected"));
        assertTrue(task.get("goods_photo_list").getAsString().contains("/files/g3.jpg"));
        ApiBackend.await(page::isFinishing, 10000);
        assertEquals(true, page.isFinishing());
    }

    /** A photo as the camera saves it, in the app's cache folder. */
    private static String photoFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void uploadsTheCameraPhotosAndSubmits() throws Exception {
        // the photo upload builds https URLs from the API host
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Intent intent = new Intent(app, UnpackCheckActivity.class);
        intent.putExtra("task_id", "201");
        intent.putExtra("params", "{\"params\":{\"limitCount\":2}}");
        UnpackCheckActivity page = Robolectric.buildActivity(UnpackCheckActivity.class, intent).setup().get();
        View submit = page.findViewById(R.id.station_submit);
        assertFalse(submit.isEnabled());

        ApiBackend.await(() -> page.findViewById(R.id.rl_camera) != null, 10000);
        page.findViewById(R.id.rl_camera).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog");
        assertNotNull("no photo chooser", chooser);
        chooser.getView().findViewById(R.id.tv_photo).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult toCamera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.valdanor.station.biztools.camera.CustomCameraActivity", toCamera.intent.getComponent().getClassName());
        // what the camera gives back for two shots
        ArrayList<String> shots = new ArrayList<>();
        shots.add(photoFile("shot1.jpg"));
        shots.add(photoFile("shot2.jpg"));
        shadowOf(page).receiveResult(toCamera.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photo_list", shots));

        ApiBackend.await(submit::isEnabled, 30000);
        assertTrue("photos not uploaded", submit.isEnabled());
        assertEquals(2, server.files().size());
        submit.performClick();
        JsonObject task = server.table("send_tasks").get("201");
        ApiBackend.await(() -> task.has("inspected"), 10000);
        assertTrue(task.has("inspected"));
        String photos = task.get("goods_photo_list").getAsString();
        for (String stored : server.files().keySet()) {
            assertTrue(photos, photos.contains("/files/" + stored));
        }
        ApiBackend.await(page::isFinishing, 10000);
        assertTrue(page.isFinishing());
    }
}
