package com.valdanor.station.scan_component.light;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.scan_component.light.LightScreens.code;
import static com.valdanor.station.scan_component.light.LightScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.CameraPreView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Binding strips to the station (route "light_bind", LightManageActivity): a read with no code, or
 * a code that names no strip, binds nothing and scanning goes on; a box's code binds its strips,
 * which the list counts.
 */
@RunWith(RobolectricTestRunner.class)
public class LightManageJobTest {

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
    public void stripsOfABoxAreBoundToTheStation() throws Exception {
        JsonObject first = LightScreens.strip(station, "P000001", "G100", false);
        JsonObject second = LightScreens.strip(station, "P000002", "G100", false);
        LightManageActivity page = LightScreens.open(station, "light_bind", null, LightManageActivity.class);
        CameraPreView camera = page.findViewById(R.id.preview);

        // a read with no code on it (a waybill) binds nothing and scanning goes on
        page.getResult(LightScreens.waybill("YT5000001"));
        advanceUntil(() -> !camera.getOcrStopping());
        assertFalse(camera.getOcrStopping());

        page.getResult(code("X404"));
        advanceUntil(() -> station.calls("/query_sn_by_group") == 1 && !camera.getOcrStopping());
        assertFalse(camera.getOcrStopping());
        assertEquals(0, station.calls("/operate_bind"));

        page.getResult(code("G100"));
        advanceUntil(() -> "2".equals(text(page, R.id.tv_check_result_count)));
        assertEquals("2", text(page, R.id.tv_check_result_count));
        assertTrue(first.get("bound").getAsBoolean() && second.get("bound").getAsBoolean());
    }
}
