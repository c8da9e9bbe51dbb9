package com.valdanor.station.scan_component.light;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.scan_component.light.LightScreens.code;
import static com.valdanor.station.scan_component.light.LightScreens.tap;
import static com.valdanor.station.scan_component.light.LightScreens.text;
import static com.valdanor.station.scan_component.light.LightScreens.waybill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.activity.LightBindActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A parcel on a strip (route "light_bind_page", LightBindActivity): a waybill read before a strip
 * is not taken, nor is a strip not bound to the station; a station's strip, then the parcel's
 * waybill, bind the parcel to the strip; unbinding finds it by its waybill and takes it off.
 */
@RunWith(RobolectricTestRunner.class)
public class LightBindJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void aParcelGoesOnAStripAndOffAgain() throws Exception {
        LightScreens.strip(station, "P000001", "G100", false);
        LightScreens.strip(station, "P000003", "G300", true);
        JsonObject parcel = new JsonObject();
        parcel.addProperty("package_id", "pk1");
        parcel.addProperty("waybill_code", "YT8200001");
        parcel.addProperty("wp_code", "EX");
        parcel.addProperty("shelf_number", "A1");
        parcel.addProperty("status", "in");
        parcel.addProperty("in_time", System.currentTimeMillis() - 3 * 86400000L);
        station.server.table("packages").put("pk1", parcel);
        LightBindActivity page = LightScreens.open(station, "light_bind_page", null, LightBindActivity.class);
        // a strip scan pauses the camera's reading until its answer is handled
        CameraPreView camera = page.findViewById(R.id.cp_preview);

        page.getResult(waybill("YT8200001"));
        page.getResult(code("P000001"));
        advanceUntil(() -> station.calls("/light/scan/common") == 1 && !camera.getOcrStopping());
        page.getResult(waybill("YT8200001"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, station.calls("/light/package/query"));

        page.getResult(code("P000003"));
        advanceUntil(() -> station.calls("/light/scan/common") == 2 && !camera.getOcrStopping());
        page.getResult(waybill("YT8200001"));
        advanceUntil(() -> page.findViewById(R.id.tv_confirm).isSelected());
        assertEquals("YT8200001", text(page, R.id.et_waybill));
        tap(page.findViewById(R.id.tv_confirm));
        // bound, the page starts over with the next strip
        advanceUntil(() -> parcel.has("light_sn") && !page.findViewById(R.id.tv_confirm).isSelected());
        assertEquals("P000003", parcel.get("light_sn").getAsString());

        tap(page.findViewById(R.id.tv_unbind));
        page.getResult(waybill("YT8200001"));
        advanceUntil(() -> "P000003".equals(text(page, R.id.et_unbind_light_sn)));
        assertEquals("滞留3天", text(page, R.id.tv_unbind_detain));
        tap(page.findViewById(R.id.tv_confirm));
        advanceUntil(() -> !parcel.has("light_sn"));
        assertFalse(station.server.requests().toString(), parcel.has("light_sn"));
    }
}
