package com.valdanor.pinduoduo.minos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.stub.ConfigValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Device grading as the home-idle task runs it once the home screen has shown: Minos gets the API
 * domain and headers, the score update sends the configured tasks to the backend stand-in's score
 * mapping, the scores it maps back are stored, and the station's metrics read them (cpu_score from
 * CPUOnlineTask#1, default_score from CPUOfflineTask#1); a task the backend has no mapping for stays
 * unscored (-1).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceGradingJobTest {

    @Test
    public void scoresMappedByBackendAreReadAsDeviceMetrics() throws Exception {
        StationHome station = StationHome.start();
        try {
            // the task list the app is configured with, in its remote config
            ConfigValues.publish("minos.minos_config",
                    "{\"atomic_tasks\":[{\"task_id\":\"CPUOnlineTask#1\"},{\"task_id\":\"CPUOfflineTask#1\"}]}");
            post(station.server.baseUrl() + "/api/one-gateway-client/zone/v2/device_score/publish",
                    "{\"task_id\":\"CPUOnlineTask#1\",\"model_score\":7,\"model_average_result\":3.5}");

            station.home();
            StationHome.advanceUntil(() -> station.calls("/api/one-gateway-client/zone/v2/device_score/mapping") > 0
                    && Long.valueOf(7L).equals(Minos.getMetrics("station").get("cpu_score")));

            assertTrue(station.server.requests().toString(),
                    station.server.requests().contains("POST /api/one-gateway-client/zone/v2/device_score/mapping"));
            assertEquals(Long.valueOf(7L), Minos.getMetrics("station").get("cpu_score"));
            assertEquals(Long.valueOf(-1L), Minos.getMetrics("station").get("default_score"));
        } finally {
            station.stop();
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
