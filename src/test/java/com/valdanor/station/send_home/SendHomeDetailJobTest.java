package com.valdanor.station.send_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * Send home: tapping a parcel of the send-home list loads its delivery detail from the backend
 * (PackageDetailLoader, as the list screens call it); the parcel arrives with its waybill,
 * addressee and whether it can still be handed out, and counts toward the loader's refresh limit.
 */
@RunWith(RobolectricTestRunner.class)
public class SendHomeDetailJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        JsonObject p = new JsonObject();
        p.addProperty("package_id", "P200");
        p.addProperty("waybill_code", "YT0001");
        p.addProperty("customer_name", "Li Lei");
        p.addProperty("mobile", "13800000000");
        p.addProperty("address", "Room 3, Block 2");
        p.addProperty("status", "in");
        server.table("packages").put("P200", p);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void tappedParcelLoadsItsDeliveryDetail() throws InterruptedException {
        final SendHomeData.PackageItem[] got = new SendHomeData.PackageItem[1];
        PackageDetailLoader loader = new PackageDetailLoader();
        loader.loadPackageDetail("P200", new SendHomePageCallback() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onItemClicked(SendHomeData.PackageItem packageItem) {
                got[0] = packageItem;
            }
        }, "home");
        long end = System.currentTimeMillis() + 10000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no detail arrived", got[0]);
        assertEquals("YT0001", got[0].waybillCode);
        assertEquals("Room 3, Block 2", got[0].address);
        assertTrue(got[0].canOut);
        assertEquals(1, loader.getRequestCount());
        assertTrue(server.requests().contains("POST /api/orion/op/package/delivery/detail"));
    }
}
