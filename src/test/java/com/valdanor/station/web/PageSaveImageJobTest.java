package com.valdanor.station.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.JsBridgeSaveImageModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A page saves a picture to the phone's gallery through the saveImage bridge module, as
 * StationJsBridge calls it: the data URI's bytes land in a new file in the image folder, the media
 * scanner is asked to index that file, and the page hears success.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSaveImageJobTest {

    @Test
    public void pagePictureIsSavedAndHandedToTheMediaScanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartupUtils.markNotFirstLaunch(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        byte[] picture = "picture bytes".getBytes(StandardCharsets.US_ASCII);
        PhotoChooseActivity page = Robolectric.buildActivity(PhotoChooseActivity.class, new Intent()).setup().get();
        JsBridgeSaveImageModule module = new JsBridgeSaveImageModule();
        module.setContext(new JsApiContext(page, null));
        CountDownLatch done = new CountDownLatch(1);
        JsApiReponse[] answer = new JsApiReponse[1];

        module.saveImage(new JSONObject().put("data", "data:image/png;base64," + Base64.encodeToString(picture, Base64.NO_WRAP)).toString(),
                new JsApiCallback() {
                    @Override
                    public void onResult(JsApiReponse reponse) {
                        answer[0] = reponse;
                        done.countDown();
                    }

                    @Override
                    public void onEvent(JSONObject data) {
                    }
                });
        for (int i = 0; i < 100 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(answer[0]);
        assertTrue(answer[0].success);
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()))
                .findFirst().orElse(null);
        assertNotNull(scan);
        File saved = new File(scan.getData().getPath());
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
        assertEquals(".jpg", saved.getName().substring(saved.getName().lastIndexOf('.')));

        // Plain Base64 without the data URI prefix is answered too, as a failure.
        CountDownLatch refused = new CountDownLatch(1);
        module.saveImage(new JSONObject().put("data", Base64.encodeToString(picture, Base64.NO_WRAP)).toString(),
                new JsApiCallback() {
                    @Override
                    public void onResult(JsApiReponse reponse) {
                        answer[0] = reponse;
                        refused.countDown();
                    }

                    @Override
                    public void onEvent(JSONObject data) {
                    }
                });
        assertTrue(refused.await(60, TimeUnit.SECONDS));
        assertFalse(answer[0].success);
    }
}
