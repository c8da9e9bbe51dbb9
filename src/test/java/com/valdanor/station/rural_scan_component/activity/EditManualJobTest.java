package com.valdanor.station.rural_scan_component.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.dialog.RuralWpListDialog;
import com.valdanor.station.rural_scan_component.utils.SerializableMap;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The hand entry of a parcel for the cabinet (EditManualActivity, started with the extras it
 * reads: scene 1, action inCabinet, an empty requestInfo): the typed waybill's carrier is looked
 * up, another carrier is picked from the list, and saving lists the parcel with that carrier and
 * mobile; an unknown waybill is refused and the page stays.
 */
@RunWith(RobolectricTestRunner.class)
public class EditManualJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        RuralStation.order(server, "SO1", "CANDIDATE", "YT9001");
        JsonObject carrier = new JsonObject();
        carrier.addProperty("shipping_code", "ZTO");
        carrier.addProperty("shipping_name", "ZT Express");
        server.table("rural_shippings").put("ZTO", carrier);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static EditManualActivity open() {
        SerializableMap requestInfo = new SerializableMap();
        requestInfo.setMap(new HashMap<>());
        Intent intent = new Intent().putExtra("scene", 1).putExtra("action", "inCabinet").putExtra("requestInfo", requestInfo);
        intent.setClassName("com.valdanor.station", EditManualActivity.class.getName());
        return Robolectric.buildActivity(EditManualActivity.class, intent).setup().get();
    }

    private static EditTextWithDelete field(Activity page, int id) {
        return page.findViewById(id);
    }

    /** Picks the carrier of the given name from the list the courier row opens. */
    private static void pickCarrier(EditManualActivity page, String name) throws InterruptedException {
        RuralStation.tap(page.findViewById(R.id.wp_click_area));
        RecyclerView[] rows = new RecyclerView[1];
        RuralStation.advanceUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof RuralWpListDialog && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(R.id.rv_list)).getChildCount() == 2) {
                    rows[0] = f.getView().findViewById(R.id.rv_list);
                }
            }
            return rows[0] != null;
        });
        assertNotNull("the carrier list is shown", rows[0]);
        for (int i = 0; i < rows[0].getChildCount(); i++) {
            if (name.contentEquals(((TextView) rows[0].getChildAt(i).findViewById(R.id.tv_name)).getText())) {
                rows[0].getChildAt(i).performClick();
            }
        }
        RuralStation.advanceUntil(() -> name.equals(field(page, R.id.et_wp_name).getCurrentText()));
    }

    /** The text of the message the page shows over itself, if any. */
    private static String told(Activity page) {
        TextView toast = page.getWindow().getDecorView().findViewById(R.id.tv_toast_content);
        return toast == null ? null : toast.getText().toString();
    }

    @Test
    public void aParcelEnteredByHandIsListedWithThePickedCarrierAndMobile() throws Exception {
        EditManualActivity page = open();
        field(page, R.id.et_waybill_code).setText("YT9001");
        RuralStation.advanceUntil(() -> "YT Express".equals(field(page, R.id.et_wp_name).getCurrentText()));
        assertEquals("YT Express", field(page, R.id.et_wp_name).getCurrentText());

        pickCarrier(page, "ZT Express");
        field(page, R.id.et_mobile).setText("13900000009");
        RuralStation.tap(page.findViewById(R.id.tv_save));
        RuralStation.advanceUntil(page::isFinishing);

        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNotNull(shadowOf(page).getResultIntent().getSerializableExtra("manualSaveResult"));
        assertEquals(1, server.table("rural_scan_in").size());
        JsonObject row = server.table("rural_scan_in").values().iterator().next();
        assertEquals("YT9001", row.get("tracking_number").getAsString());
        assertEquals("ZTO", row.get("shipping_code").getAsString());
        assertEquals("13900000009", row.get("receiver_mobile").getAsString());
    }

    @Test
    public void anUnknownWaybillIsRefusedAndThePageStays() throws Exception {
        EditManualActivity page = open();
        field(page, R.id.et_waybill_code).setText("YT4040");
        RuralStation.advanceUntil(() -> server.requests().contains("POST /logistics/codelivery/action/forecast/tracking_number"));
        pickCarrier(page, "ZT Express");
        field(page, R.id.et_mobile).setText("13900000009");
        RuralStation.tap(page.findViewById(R.id.tv_save));
        RuralStation.advanceUntil(() -> told(page) != null);

        assertEquals("运单号不存在", told(page));
        assertFalse(page.isFinishing());
        assertEquals(0, server.table("rural_scan_in").size());
    }
}
