package com.valdanor.pinduoduo.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.fetch.ConfigFetcher;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.station.appinit.inittask.FoundationInitTask;
import com.valdanor.station.appinit.inittask.SoLoaderInitTask;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote config as the app runs it: the host's provider (MMKV stores, as RemoteConfigInitTask
 * sets it), a config stored the way the fetcher stores one that passed its signature check,
 * looked up with defaults, and a registered listener told of the change.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigStoreTest {

    @Test
    public void storedConfigIsLookedUpAndListenerToldOfChange() throws Exception {
        FreshConfigProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        new SoLoaderInitTask().onAppCreate(app);
        new FoundationInitTask().onAppCreate(app);
        RemoteConfig.setProvider(new HostConfigProvider(() -> "", null, null));
        RemoteConfig config = RemoteConfig.getInstance();

        final List<String> changes = new CopyOnWriteArrayList<>();
        RemoteConfig.addListener("station.scan_tip", false, new ConfigChangeListener() {
            @Override
            public void onConfigChange(String key, String oldVal, String newVal) {
                changes.add(key + "=" + newVal);
            }
        });
        assertEquals("none", config.getStringOrDefault("station.scan_tip", "none"));

        // What MFetcher.saveNewConfig does with a downloaded config once it is verified.
        byte[] data = "{\"configs\":{\"station.scan_tip\":{\"d\":\"scan the parcel code\"},\"station.max_shelf\":{\"d\":\"40\"}}}"
                .getBytes(StandardCharsets.UTF_8);
        ConfigFacade.getInstance().setForceUpdate(true);
        Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(data);
        ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());

        assertEquals("scan the parcel code", config.getStringOrDefault("station.scan_tip", "none"));
        assertEquals("40", config.getStringOrDefault("station.max_shelf", "0"));
        assertEquals("none", config.getStringOrDefault("station.not_there", "none"));

        for (int i = 0; i < 50 && changes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(changes.toString(), changes.contains("station.scan_tip=scan the parcel code"));
    }

    /**
     * A config version announced to the fetcher is downloaded from the backend stand-in (its host
     * setting points there) and, signed with a key other than the backend's one built into the
     * app, refused: nothing is stored and the update is reported failed.
     */
    @Test
    public void fetchedConfigWithForeignSignatureIsRefused() throws Exception {
        StationServer server = StationServer.start();
        try {
            FreshConfigProcess.reset();
            Application app = RuntimeEnvironment.getApplication();
            new SoLoaderInitTask().onAppCreate(app);
            new FoundationInitTask().onAppCreate(app);
            RemoteConfig.setProvider(new HostConfigProvider(() -> "", null, server.startTls()));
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

    /**
     * A listener is kept once per key: registering it again with the same flag changes nothing,
     * with the other flag replaces the flag; removing it works once.
     */
    @Test
    public void listenerIsRegisteredOncePerKey() {
        ConfigChangeListener listener = new ConfigChangeListener() {
            @Override
            public void onConfigChange(String key, String oldVal, String newVal) {
            }
        };
        assertTrue(RemoteConfig.addListener("station.rules_key", false, listener));
        assertFalse(RemoteConfig.addListener("station.rules_key", false, listener));
        assertTrue(RemoteConfig.addListener("station.rules_key", true, listener));
        assertTrue(RemoteConfig.removeListener("station.rules_key", listener));
        assertFalse(RemoteConfig.removeListener("station.rules_key", listener));
    }
}
