package com.valdanor.pinduoduo.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.pinduoduo.arch.config.fetch.ConfigFetcher;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A config update as the start's remote config runs it, in a process of its own: the config
 * module's dispatcher is built once per process, on the first application it meets.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetchTest {

    /**
     * A config version announced to the fetcher is downloaded from the backend stand-in (its host
     * setting points there) and, signed with a key other than the backend's one built into the
     * app, refused: nothing is stored and the update is reported failed.
     */
    @Test
    public void fetchedConfigWithForeignSignatureIsRefused() throws Exception {
        StationServer server = StationServer.start();
        try {
            // the config file host setting (read in silent builds) points at the stand-in
            AppInfo.isSilent = true;
            ServiceEnv.startupSwitch.putString("config_host", server.startTls());
            RemoteConfig config = RemoteConfig.getInstance();
            final List<String> results = new CopyOnWriteArrayList<>();
            config.addStatListener(new StatChangeListener() {
                @Override
                public void onConfigStatChange(String key, String result) {
                    results.add(key + ":" + result);
                }
            });

            // An 18-character cv whose fourth character marks a test build outside prod.
            String cv = "100" + (Foundation.getInstance().getEnvironment().isProd() ? "1" : "0") + "20260101000001";
            post(server.baseUrl() + "/api/one/mobile_config/publish",
                    "{\"cv\":\"" + cv + "\",\"configs\":{\"station.scan_tip\":{\"d\":\"from server\"}}}");
            ConfigFetcher.getInstance().updateToVersion(cv, "test");

            for (int i = 0; i < 100 && !results.contains("require_update:update_failure"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(server.requests().toString(), server.requests().contains("GET /api/one/mobile_config/fulldose"));
            assertTrue(results.toString(), results.contains("require_update:update_failure"));
            assertEquals("none", config.getStringOrDefault("station.scan_tip", "none"));
        } finally {
            ServiceEnv.startupSwitch.putString("config_host", "");
            AppInfo.isSilent = false;
            server.stop();
        }
    }

    private static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
