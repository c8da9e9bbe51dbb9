package com.valdanor.pinduoduo.power_monitor.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.config.PowerSdkConfig;
import com.valdanor.pinduoduo.power_api.service.IPowerMonitorService;
import com.valdanor.pinduoduo.power_api.service.MonitorTarget;
import com.valdanor.pinduoduo.power_monitor.event.EventManager;
import com.valdanor.pinduoduo.power_monitor.feature.PowerFeature;
import com.valdanor.pinduoduo.pmm.PmmReportHost;
import com.valdanor.router.Router;
import com.valdanor.station.stub.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A page visit is sampled by the power monitor (the service a station page starts and stops) and
 * its record, with the battery it drained, goes out under the interval report code through the
 * app's tracker (PMMReport, set by the start), seen at the report host stand-in as in
 * PmmReportJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerStatsSamplingTest {

    private static void battery(Application app, long chargeMicroAmpHours, int tenthsOfDegree) {
        BatteryManager manager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(manager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeMicroAmpHours);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
    }

    @Test
    public void pageVisitIsSampledAndReportedWithTheBatteryItDrained() throws Exception {
        StationServer server = StationServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PmmReportHost.pointAt(app, server);
            sampleAndReport(app, server);
        } finally {
            server.stop();
        }
    }

    private static void sampleAndReport(Application app, StationServer server) throws InterruptedException {
        battery(app, 3_000_000L, 351);
        // as the power monitor init task configures it
        PowerSdk.getInstance().setConfig(new PowerSdkConfig.ConfigBuilder().setIntervalPmmCode(91488L).build());

        IPowerMonitorService service = Router.build("power_monitor_service").getGlobalService(IPowerMonitorService.class);
        assertNotNull(service);
        assertTrue(service.startMonitor(MonitorTarget.PAGE, "parcel_list"));
        // the start snapshot is taken on an io thread; a stop before it lands records nothing
        Map<String, ?> snapshots = ReflectionHelpers.getField(PowerStatsCore.getInstance(), "startSnapshots");
        for (long end = System.currentTimeMillis() + 10_000; snapshots.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        battery(app, 2_950_000L, 372);
        assertTrue(service.stopMonitor(MonitorTarget.PAGE, "parcel_list"));

        // the cpu sampling also sends its one-off process count (91036); the page record is 91488
        JsonObject report = PmmReportHost.awaitReport(server, 91488L)[1];
        assertNotNull("no power record reported " + server.requests(), report);
        // a custom report's tags go out with the custom_ prefix
        JsonObject tags = report.getAsJsonObject("headers");
        assertEquals("page", tags.get("custom_scene_type").getAsString());
        assertEquals("parcel_list", tags.get("custom_scene_value").getAsString());
        assertEquals("page_out", tags.get("custom_report_moment").getAsString());
        // 3000 mAh at the start, 2950 at the end; 35 degrees, then 37
        JsonObject longFields = report.getAsJsonObject("items");
        assertEquals(singleLong(-50L), longFields.get("charge_diff"));
        assertEquals(singleLong(2L), longFields.get("temperature_diff"));

        // with its last page stopped the monitor winds down, and no feature keeps recording
        AtomicBoolean started = ReflectionHelpers.getField(PowerStatsCore.getInstance(), "started");
        for (long end = System.currentTimeMillis() + 300_000; started.get() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertFalse("the monitor did not wind down", started.get());
        Map<Integer, Set<?>> listeners = ReflectionHelpers.getField(EventManager.getInstance(), "listenersById");
        for (Set<?> forEvent : listeners.values()) {
            for (Object listener : forEvent) {
                assertFalse("still recording: " + listener, listener instanceof PowerFeature);
            }
        }
    }

    private static JsonArray singleLong(long value) {
        JsonArray list = new JsonArray();
        list.add(value);
        return list;
    }
}
