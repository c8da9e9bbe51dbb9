package com.valdanor.station.scan_component.light;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.scan_component.light.LightScreens.code;
import static com.valdanor.station.scan_component.light.LightScreens.tap;
import static com.valdanor.station.scan_component.light.LightScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.entity.LightDeviceInputMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Strip codes entered for the page that asked (route "light_input", LightInputActivity): the codes
 * it was opened with, then a box's strips; a strip already entered is not entered twice; confirmed,
 * the codes go back to the asking page (message "h5_post_notification") and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class LightInputJobTest {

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
    public void stripCodesAreEnteredForTheAskingPage() throws Exception {
        LightScreens.strip(station, "P000001", "G100", false);
        LightScreens.strip(station, "P000002", "G100", false);
        Object[] posted = new Object[1];
        // the center holds a receiver weakly: this one is kept until the end
        MessageReceiver receiver = message -> posted[0] = message;
        MessageCenter2.getInstance().registerReceiver(receiver, "h5_post_notification");
        Bundle params = new Bundle();
        params.putString("params", "{\"params\":{\"lightSnList\":\"[\\\"P000009\\\"]\"}}");
        LightInputActivity page = LightScreens.open(station, "light_input", params, LightInputActivity.class);
        CameraPreView camera = page.findViewById(R.id.camera_preview);
        advanceUntil(() -> "1".equals(text(page, R.id.input_count)));

        // reads with no code on them (waybills) enter nothing, and scanning goes on after each
        for (String waybill : new String[]{"YT5000001", "YT5000002"}) {
            page.getResult(LightScreens.waybill(waybill));
            advanceUntil(() -> !camera.getOcrStopping());
            assertFalse(waybill, camera.getOcrStopping());
        }
        assertEquals("1", text(page, R.id.input_count));

        page.getResult(code("G100"));
        advanceUntil(() -> "3".equals(text(page, R.id.input_count)) && !camera.getOcrStopping());
        assertEquals("3", text(page, R.id.input_count));

        page.getResult(code("P000002"));
        advanceUntil(() -> station.calls("/query_sn_by_group") == 2 && !camera.getOcrStopping());
        assertEquals("3", text(page, R.id.input_count));

        tap(page.findViewById(R.id.confirm_button));
        advanceUntil(() -> posted[0] != null);
        assertTrue(page.isFinishing());
        LightDeviceInputMessage message = (LightDeviceInputMessage) ((JsonMessage) posted[0]).data.get("data");
        assertEquals(2, message.type);
        assertEquals("[P000001, P000002, P000009]", message.lightSnList.toString());
        MessageCenter2.getInstance().unregisterReceiver(receiver, "h5_post_notification");
    }
}
