package com.valdanor.station.network.packageapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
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
 * Editing a parcel as the detail screens do (PackageApi.editPackage), over the HTTP client the
 * start sets up (NetworkInitTask): a town station (business line 1) edits it on the orion API by
 * package id, a rural one on the co-delivery API by site order number; either way the backend's
 * parcel takes the new addressee.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageEditJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        JsonObject p = new JsonObject();
        p.addProperty("package_id", "P100");
        p.addProperty("customer_name", "Old Name");
        p.addProperty("mobile", "13800000000");
        server.table("packages").put("P100", p);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void edit(int businessLine) throws InterruptedException {
        AppSession.getInstance().getUser().updateBizType(businessLine);
        final boolean[] done = new boolean[2];
        PackageApi.editPackage("", "", "Li Lei", "P100", "", "13900000000", null, false,
                new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity data) {
                        done[1] = data != null && data.success;
                        done[0] = true;
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        done[0] = true;
                    }
                });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("edit not answered as a success", done[1]);
        JsonObject p = server.table("packages").get("P100");
        assertEquals("Li Lei", p.get("customer_name").getAsString());
        assertEquals("13900000000", p.get("mobile").getAsString());
    }

    @Test
    public void townStationEditsOnTheOrionApi() throws Exception {
        edit(1);
        assertTrue(server.requests().contains("PUT /api/orion/op/package/edit"));
    }

    @Test
    public void ruralStationEditsOnTheCoDeliveryApi() throws Exception {
        edit(2);
        assertTrue(server.requests().contains("POST /logistics/codelivery/package_manage/modify"));
    }
}
