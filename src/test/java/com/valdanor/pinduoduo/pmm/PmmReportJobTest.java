package com.valdanor.pinduoduo.pmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.arch.config.FreshConfigProcess;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;
import com.valdanor.station.appinit.inittask.AuthInitTask;
import com.valdanor.station.appinit.inittask.FoundationInitTask;
import com.valdanor.station.appinit.inittask.RemoteConfigInitTask;
import com.valdanor.station.appinit.inittask.SoLoaderInitTask;
import com.valdanor.station.appinit.inittask.TrackerInitTask;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A PMM report as the app sends one: the started app (its init tasks set up remote config, the
 * tracker and PMM's callback), a custom report handed to ITracker.PMMReport(), and, with the
 * native reporter missing here and its downgrade switch on, PMMReport sends the gzipped report
 * group straight to the report host through ReportRequestManager.sendGzipData. The host setting
 * (pmm.request_config's origin_host) points at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PmmReportJobTest {

    @Test
    public void customReportReachesReportHost() throws Exception {
        StationServer server = StationServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The start tasks the report rests on, in the start's order. Tests share one process, so
            // remote config is built again from them (an earlier test may have left one built on
            // its own provider); the others change nothing when the app's start already ran them.
            FreshConfigProcess.reset();
            new SoLoaderInitTask().onAppCreate(app);
            new FoundationInitTask().onAppCreate(app);
            new AuthInitTask().onAppCreate(app);
            new RemoteConfigInitTask().onAppCreate(app);
            new TrackerInitTask().onAppCreate(app);
            // The device's id, as every phone has one, and the agreement of the first start accepted.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d7c03e9b24f61");
            StartupUtils.markNotFirstLaunch(app);
            new MmkvConfigImpl("mango_ab", false).matchString("ab_enable_downgrade_so_load_failed_5840",
                    "{\"k\":\"ab_enable_downgrade_so_load_failed_5840\",\"v\":true,\"t\":1}");
            // The report host setting, stored and announced as the config fetcher does with a verified
            // config, once remote config has started (on its first use).
            String requestConfig = "{\\\"origin_host\\\":\\\"" + server.host() + "\\\",\\\"report_scheme\\\":\\\"http\\\"}";
            RemoteConfig.getInstance();
            ConfigFacade.getInstance().setForceUpdate(true);
            Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(
                    ("{\"configs\":{\"pmm.request_config\":{\"d\":\"" + requestConfig + "\"}}}").getBytes(StandardCharsets.UTF_8));
            ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());

            Map<String, String> tags = new HashMap<>();
            tags.put("custom_event", "station_biz");
            Map<String, String> extras = new HashMap<>();
            extras.put("event_key", "1.0.1");
            ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                    .setReportId(92251L).setTags(tags).setExtras(extras).build());

            JsonObject group = null;
            JsonObject entry = null;
            for (int i = 0; i < 100 && entry == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
                for (JsonObject g : server.table("pmm_reports").values()) {
                    for (JsonElement e : g.getAsJsonArray("items")) {
                        if (e.getAsJsonObject().has("cursor") && "92251".equals(e.getAsJsonObject().get("cursor").getAsString())) {
                            group = g;
                            entry = e.getAsJsonObject();
                        }
                    }
                }
            }
            assertNotNull(server.requests().toString(), entry);
            assertEquals("/api/pmm/defined", group.get("path").getAsString());
            assertEquals("soLoadFailed", group.getAsJsonObject("extras").get("reportStrategy").getAsString());
            assertEquals(400, entry.get("count").getAsInt());
            assertEquals("station_biz", entry.getAsJsonObject("headers").get("custom_event").getAsString());
            assertEquals("1.0.1", entry.getAsJsonObject("labels").get("event_key").getAsString());
        } finally {
            server.stop();
        }
    }
}
