package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scan-in screen (route in_stock): it starts, and a waybill entered with its company, mobile
 * and shelf and confirmed by hand ends in the cabinet-in call (the parcel is in the station),
 * after which the screen clears the waybill for the next parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInScreenJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        // A device has an ANDROID_ID (the scan-in request carries the device id); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private JsonObject scannedIn(String waybill) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (JsonObject p : server.table("packages").values()) {
                if (waybill.equals(p.get("waybill_code").getAsString())) {
                    return p;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void confirmedWaybillIsScannedIn() throws Exception {
        PushRepoActivity page = Robolectric.buildActivity(PushRepoActivity.class).setup().get();
        EditTextWithDelete waybill = page.findViewById(R.id.et_waybill);
        waybill.setText("YT2000001");
        ((TextView) page.findViewById(R.id.tv_select_michan_name)).setText("Express");
        ((EditTextWithDelete) page.findViewById(R.id.et_phone_input)).setText("13800001234");
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("A1");

        page.findViewById(R.id.confirm_SwipeButton).performClick();

        JsonObject parcel = scannedIn("YT2000001");
        assertNotNull(parcel);
        assertEquals("in", parcel.get("status").getAsString());
        assertEquals("13800001234", parcel.get("mobile").getAsString());
        for (int i = 0; i < 50 && !waybill.getCurrentText().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("", waybill.getCurrentText());
    }
}
