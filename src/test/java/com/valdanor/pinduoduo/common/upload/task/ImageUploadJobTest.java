package com.valdanor.pinduoduo.common.upload.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The image upload job as the screens run it (ImageUploader2 on the upload settings the start
 * installs): the scene's upload config and a signature from the API host, then the image posted
 * to the upload host, which follows the same API host setting; the listener gets the stored
 * file's URL, whose bytes are the ones sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        // past the first start's agreement: until then the start keeps device APIs (DNS answers too) shut
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = StationServer.start();
        // the upload library reaches its hosts over https: the API host setting names the stand-in's TLS listener
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
    }

    @After
    public void tearDown() {
        ServiceEnv.startupSwitch.putString("api_base_url", "");
        AppInfo.isSilent = false;
        server.stop();
    }

    @Test
    public void imageBytesAreStoredAndTheListenerGetsTheirUrl() throws Exception {
        byte[] image = new byte[150 * 1024];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + 7);
        }
        AtomicReference<String> result = new AtomicReference<>();
        ImageUploader2 uploader = new ImageUploader2();
        uploader.setScene(13);

        uploader.uploadBytesAsync(image, new UploadResultListener<String>() {
            @Override
            public void onSuccess(String url) {
                result.set(url);
            }

            @Override
            public void onError(int code, String msg) {
                result.set("error " + code + " " + msg);
            }
        });
        ApiBackend.await(() -> result.get() != null, 30_000);

        String prefix = server.baseUrl() + "/files/";
        assertTrue(result.get() + " after " + server.requests(), result.get() != null && result.get().startsWith(prefix));
        assertArrayEquals(image, server.files().get(result.get().substring(prefix.length())));
        assertEquals("station_feedback", server.table("upload_configs").get("feedback").get("tag").getAsString());
        assertTrue(server.requests().toString(), server.requests().contains("POST /general_auth/get_signature"));
    }
}
