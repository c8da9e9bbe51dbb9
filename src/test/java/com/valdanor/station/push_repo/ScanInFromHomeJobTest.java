package com.valdanor.station.push_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.PrinterBytes;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Scan-in from the home screen (入库): the station's settings let it open; each parcel's mobile
 * brings its addressee's name, its shelf assigns the pickup code, and the parcel, once in, prints
 * its label to the connected printer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInFromHomeJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private void scanIn(PushRepoActivity page, String waybill, String mobile) throws InterruptedException {
        long assigned = station.calls("/api/orion/op/pickup/v2");
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("A1");
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText(waybill);
        ((TextView) page.findViewById(R.id.tv_select_michan_name)).setText("Express");
        ((EditTextWithDelete) page.findViewById(R.id.et_phone_input)).setText(mobile);
        advanceUntil(() -> station.calls("/api/orion/op/pickup/v2") > assigned);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Li Lei", ((TextView) page.findViewById(R.id.remark_editText1)).getText().toString());
        EditTextWithDelete waybillInput = page.findViewById(R.id.et_waybill);
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        // stored, the page clears the waybill for the next parcel
        advanceUntil(() -> station.parcel(waybill) != null && waybillInput.getCurrentText().isEmpty());
        assertNotNull(waybill, station.parcel(waybill));
    }

    @Test
    public void scannedInParcelsGetPickupCodesAndPrintTheirLabels() throws Exception {
        MainActivity main = station.home();
        BluetoothSocket printer = Shadow.newInstanceOf(BluetoothSocket.class);
        PrinterSocketManager.getInstance().socket = printer;
        JsonObject known = new JsonObject();
        known.addProperty("mobile", "13900001234");
        known.addProperty("customer_name", "Li Lei");
        station.server.table("customers").put("13900001234", known);

        PushRepoActivity page = StationHome.open(main, R.id.ll_item_ruku, PushRepoActivity.class);
        scanIn(page, "YT3000001", "13900001234");
        scanIn(page, "YT3000002", "13900001234");

        assertEquals("A1-0001", station.parcel("YT3000001").get("pickup_code").getAsString());
        assertEquals("A1-0002", station.parcel("YT3000002").get("pickup_code").getAsString());
        StringBuilder printed = new StringBuilder();
        advanceUntil(() -> {
            try {
                printed.append(new String(PrinterBytes.written(printer), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return printed.indexOf("PRINT 1", Math.max(0, printed.indexOf("A1-0002"))) > 0;
        });
        assertTrue(printed.toString(), printed.indexOf("\"A1-0001\"") > 0 && printed.indexOf("\"A1-0002\"") > 0);
        assertTrue(printed.toString(), printed.indexOf("\"YT3000002\"") > 0);
    }
}
