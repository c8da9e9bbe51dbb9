package com.valdanor.pinduoduo.minos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.minos.v2.config.MinosConfig;
import com.valdanor.pinduoduo.minos.v2.reader.DefaultTaskReader;
import com.valdanor.pinduoduo.minos.v2.updater.ScoreUpdater;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Device grading as the home-idle task runs it: Minos gets the API domain and headers, the score
 * update sends the configured tasks to the backend stand-in's score mapping, the scores it maps
 * back are stored, and the station's metrics read them (cpu_score from CPUOnlineTask#1,
 * default_score from CPUOfflineTask#1); a task the backend has no mapping for stays unscored (-1).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceGradingJobTest {

    @Test
    public void scoresMappedByBackendAreReadAsDeviceMetrics() throws Exception {
        StationServer server = StationServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            freshMinos();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d7c03e9b24f61");
            StartupUtils.markNotFirstLaunch(app);
            // The task list the app is configured with, stored as the config fetcher stores it once
            // remote config has started (on its first use).
            String minosConfig = "{\\\"atomic_tasks\\\":[{\\\"task_id\\\":\\\"CPUOnlineTask#1\\\"},{\\\"task_id\\\":\\\"CPUOfflineTask#1\\\"}]}";
            RemoteConfig.getInstance();
            ConfigFacade.getInstance().setForceUpdate(true);
            Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(
                    ("{\"configs\":{\"minos.minos_config\":{\"d\":\"" + minosConfig + "\"}}}").getBytes(StandardCharsets.UTF_8));
            ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());
            post(server.baseUrl() + "/api/one-gateway-client/zone/v2/device_score/publish",
                    "{\"task_id\":\"CPUOnlineTask#1\",\"model_score\":7,\"model_average_result\":3.5}");

            Minos.setTag(server.baseUrl());
            Minos.setTags(RequestUtil.defaultHeaders());
            Minos.setEnabled(true);

            Long cpuScore = -1L;
            for (int i = 0; i < 100 && cpuScore != 7L; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
                cpuScore = Minos.getMetrics("station").get("cpu_score");
            }
            assertTrue(server.requests().toString(),
                    server.requests().contains("POST /api/one-gateway-client/zone/v2/device_score/mapping"));
            assertEquals(Long.valueOf(7L), cpuScore);
            assertEquals(Long.valueOf(-1L), Minos.getMetrics("station").get("default_score"));
        } finally {
            server.stop();
        }
    }

    /**
     * Minos reads its config once per process (MinosConfig, and the updater and reader built on
     * it); an earlier test's start may have read it before this test's config was stored.
     */
    private static void freshMinos() throws Exception {
        Class<?>[] owners = {MinosConfig.class, ScoreUpdater.class, DefaultTaskReader.class};
        String[] fields = {"config", "instance", "instance"};
        for (int i = 0; i < owners.length; i++) {
            Field f = owners[i].getDeclaredField(fields[i]);
            f.setAccessible(true);
            f.set(null, null);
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
