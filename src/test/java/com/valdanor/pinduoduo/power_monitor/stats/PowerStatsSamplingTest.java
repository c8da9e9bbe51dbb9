package com.valdanor.pinduoduo.power_monitor.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.valdanor.core.track.TrackerRegistry;
import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;
import com.valdanor.core.track.impl.DummyTrackerImpl;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.config.PowerSdkConfig;
import com.valdanor.pinduoduo.power_api.service.IPowerMonitorService;
import com.valdanor.pinduoduo.power_api.service.MonitorTarget;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page visit is sampled by the power monitor (the service a station page starts and stops) and
 * its record, with the battery it drained, goes out under the interval report code.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerStatsSamplingTest {

    static final List<CustomReport> REPORTS = new CopyOnWriteArrayList<>();

    /** Keeps the custom reports the app sends; everything else is dropped. */
    public static class RecordingTracker extends DummyTrackerImpl {
        @Override
        public ReportListener getListener() {
            return new ReportListener() {
                @Override
                public void onApiReport(ApiReport apiReport) {
                }

                @Override
                public void onCustomReport(CustomReport customReport) {
                    REPORTS.add(customReport);
                }

                @Override
                public void onResourceReport(ResourceReport resourceReport) {
                }

                @Override
                public void onErrorReport(ErrorReport errorReport) {
                }

                @Override
                public boolean onStringField(ReportType2 reportType, String reportString) {
                    return false;
                }

                @Override
                public boolean onLongField(ReportType2 reportType, long sampledValue) {
                    return false;
                }
            };
        }
    }

    private static void battery(Application app, long chargeMicroAmpHours, int tenthsOfDegree) {
        BatteryManager manager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(manager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeMicroAmpHours);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
    }

    @Test
    public void pageVisitIsSampledAndReportedWithTheBatteryItDrained() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TrackerRegistry.register(RecordingTracker.class);
        battery(app, 3_000_000L, 351);
        // as the power monitor init task configures it
        PowerSdk.getInstance().setConfig(new PowerSdkConfig.ConfigBuilder().setIntervalPmmCode(91488L).build());

        IPowerMonitorService service = Router.build("power_monitor_service").getGlobalService(IPowerMonitorService.class);
        assertNotNull(service);
        assertTrue(service.startMonitor(MonitorTarget.PAGE, "parcel_list"));
        // the start snapshot is taken on an io thread
        Thread.sleep(1500);

        battery(app, 2_950_000L, 372);
        assertTrue(service.stopMonitor(MonitorTarget.PAGE, "parcel_list"));

        // the cpu sampling also sends its one-off process count (91036); the page record is 91488
        CustomReport report = null;
        long deadline = System.currentTimeMillis() + 10_000;
        while (report == null && System.currentTimeMillis() < deadline) {
            for (CustomReport sent : REPORTS) {
                if ("91488".equals(sent.getReportId())) {
                    report = sent;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("no power record reported", report);
        assertEquals("page", report.getTags().get("scene_type"));
        assertEquals("parcel_list", report.getTags().get("scene_value"));
        assertEquals("page_out", report.getTags().get("report_moment"));
        // 3000 mAh at the start, 2950 at the end; 35 degrees, then 37
        assertEquals(Collections.singletonList(-50L), report.getLongFields().get("charge_diff"));
        assertEquals(Collections.singletonList(2L), report.getLongFields().get("temperature_diff"));
    }
}
