package com.valdanor.pinduoduo.pmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.arch.config.FreshConfigProcess;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;
import com.valdanor.station.appinit.inittask.FoundationInitTask;
import com.valdanor.station.appinit.inittask.RemoteConfigInitTask;
import com.valdanor.station.appinit.inittask.SoLoaderInitTask;
import com.valdanor.station.appinit.inittask.TrackerInitTask;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A PMM report as the app sends one: the init tasks set up remote config and the tracker, a
 * custom report goes in through ITracker.PMMReport(), and, with the native reporter missing here
 * and its downgrade switch on, PMMReport sends the gzipped report group straight to the report
 * host through ReportRequestManager.sendGzipData. The host setting (pmm.request_config's
 * origin_host) points at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PmmReportJobTest {

    @Test
    public void customReportReachesReportHost() throws Exception {
        StationServer server = StationServer.start();
        try {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            FreshConfigProcess.reset();
            Application app = RuntimeEnvironment.getApplication();
            new SoLoaderInitTask().onAppCreate(app);
            new FoundationInitTask().onAppCreate(app);
            new RemoteConfigInitTask().onAppCreate(app);
            new TrackerInitTask().onAppCreate(app);
            new MmkvConfigImpl("mango_ab", false).matchString("ab_enable_downgrade_so_load_failed_5840",
                    "{\"k\":\"ab_enable_downgrade_so_load_failed_5840\",\"v\":true,\"t\":1}");
            // Remote config starts on its first use; then a config is stored as the fetcher
            // stores a verified one.
            RemoteConfig.getInstance();
            String requestConfig = "{\\\"origin_host\\\":\\\"" + server.host() + "\\\",\\\"report_scheme\\\":\\\"http\\\"}";
            ConfigFacade.getInstance().setForceUpdate(true);
            ConfigFacade.getInstance().parseConfigMap(("{\"configs\":{\"pmm.request_config\":{\"d\":\"" + requestConfig + "\"}}}")
                    .getBytes(StandardCharsets.UTF_8));

            Map<String, String> tags = new HashMap<>();
            tags.put("custom_event", "station_biz");
            Map<String, String> extras = new HashMap<>();
            extras.put("event_key", "1.0.1");
            ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                    .setReportId(92251L).setTags(tags).setExtras(extras).build());

            for (int i = 0; i < 100 && server.table("pmm_reports").isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            assertEquals(server.requests().toString(), 1, server.table("pmm_reports").size());
            JsonObject group = server.table("pmm_reports").values().iterator().next();
            assertEquals("/api/pmm/defined", group.get("path").getAsString());
            assertEquals("soLoadFailed", group.getAsJsonObject("extras").get("reportStrategy").getAsString());
            JsonObject entry = group.getAsJsonArray("items").get(0).getAsJsonObject();
            assertEquals("92251", entry.get("cursor").getAsString());
            assertEquals(400, entry.get("count").getAsInt());
            assertEquals("station_biz", entry.getAsJsonObject("headers").get("custom_event").getAsString());
            assertEquals("1.0.1", entry.getAsJsonObject("labels").get("event_key").getAsString());
            assertTrue(server.requestHosts().contains("127.0.0.1"));
        } finally {
            server.stop();
        }
    }
}
