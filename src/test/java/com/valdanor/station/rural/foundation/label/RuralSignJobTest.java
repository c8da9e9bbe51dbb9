package com.valdanor.station.rural.foundation.label;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.rural.foundation.label.model.SelectedLabels;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * Signing for a rural parcel from its card (the "sign" button, RuralPageButtonHandler): a parcel in
 * the cabinet is signed at once, without asking for a signer, and leaves its column; the others
 * stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralSignJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        order("SO1");
        order("SO2");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void order(String siteOrderSn) {
        JsonObject o = new JsonObject();
        o.addProperty("site_order_sn", siteOrderSn);
        o.addProperty("column_name", "IN_CABINET");
        server.table("rural_orders").put(siteOrderSn, o);
    }

    private String columnOf(String siteOrderSn) {
        return server.table("rural_orders").get(siteOrderSn).get("column_name").getAsString();
    }

    @Test
    public void parcelInCabinetIsSigned() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RuralPageButtonHandler handler = new RuralPageButtonHandler(activity, "IN_CABINET");
        DeliveryOrder card = new DeliveryOrder();
        card.siteOrderSn = "SO1";
        card.siteOrderStatus = "IN_CABINET";

        handler.handleLabelClick("sign", new SelectedLabels(card));
        long end = System.currentTimeMillis() + 10000;
        while (!"OUT_CABINET".equals(columnOf("SO1")) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals("OUT_CABINET", columnOf("SO1"));
        assertEquals("IN_CABINET", columnOf("SO2"));
    }
}
