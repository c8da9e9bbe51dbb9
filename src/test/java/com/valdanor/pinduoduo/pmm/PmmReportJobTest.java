package com.valdanor.pinduoduo.pmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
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
            PmmReportHost.pointAt(app, server);

            Map<String, String> tags = new HashMap<>();
            tags.put("custom_event", "station_biz");
            Map<String, String> extras = new HashMap<>();
            extras.put("event_key", "1.0.1");
            ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                    .setReportId(92251L).setTags(tags).setExtras(extras).build());

            JsonObject[] sent = PmmReportHost.awaitReport(server, 92251L);
            JsonObject group = sent[0];
            JsonObject entry = sent[1];
            assertNotNull(server.requests().toString(), entry);
            assertEquals("/api/pmm/defined", group.get("path").getAsString());
            assertEquals("soLoadFailed", group.getAsJsonObject("extras").get("reportStrategy").getAsString());
            assertEquals(400, entry.get("count").getAsInt());
            assertEquals("station_biz", entry.getAsJsonObject("headers").get("custom_event").getAsString());
            assertEquals("1.0.1", entry.getAsJsonObject("labels").get("event_key").getAsString());

            // a changed report config re-applies the report strategy: on a mobile network (the
            // host's default) the background interval is the config's mobile one
            assertTrue(NetworkUtils.isMobileConnected(app));
            String reportConfig = "{\\\"background_allow_interval_wifi\\\":300,\\\"background_allow_interval_mobile\\\":60}";
            ConfigDispatcher.getInstance().dispatchChangeEvent(ConfigFacade.getInstance().parseConfigMap(
                    ("{\"configs\":{\"pdd_report.report_config\":{\"d\":\"" + reportConfig + "\"}}}")
                            .getBytes(StandardCharsets.UTF_8)).keySet());

            String applied = null;
            long deadline = System.currentTimeMillis() + 60_000;
            while (applied == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PddReport.PddReportManager")) {
                    if (item.msg.startsWith("CmtReportSetReportStrategy")) {
                        applied = item.msg;
                    }
                }
                Thread.sleep(50);
            }
            assertNotNull(applied);
            assertTrue(applied, applied.contains("backgroundAllowInterval:60,"));
        } finally {
            server.stop();
        }
    }
}
