package com.valdanor.pinduoduo.arch.quickcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valdanor.station.entity.packages.BasePackageInfoResponse;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * The HTTP job: a call through QuickCall to the backend stand-in, its JSON turned into the
 * callback's type, and the three outcomes a caller sees (success, an HTTP error, no network).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCallJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        // past the first start's agreement: until then the start keeps device APIs (DNS answers too) shut
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = StationServer.start();
        JsonObject p = new JsonObject();
        p.addProperty("package_id", "P100");
        p.addProperty("waybill_code", "YT1234567");
        p.addProperty("mobile", "138****0000");
        p.addProperty("shelf_number", "A-3");
        server.table("packages").put("P100", p);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static final class Result<T> implements QuickCall.Callback<T> {
        volatile HttpErrorResponse<T> response;
        volatile IOException failure;
        volatile boolean done;
        volatile boolean onMain;

        @Override
        public void onFailure(IOException e) {
            failure = e;
            onMain = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
            done = true;
        }

        @Override
        public void onResponse(HttpErrorResponse<T> r) {
            response = r;
            onMain = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
            done = true;
        }

        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue("no callback within 10 s", done);
        }
    }

    /** The callback's class names its type argument itself, which is what QuickCall reads. */
    private static final class PackageCallback implements QuickCall.Callback<BasePackageInfoResponse> {
        final Result<BasePackageInfoResponse> r = new Result<>();

        @Override
        public void onFailure(IOException e) {
            r.onFailure(e);
        }

        @Override
        public void onResponse(HttpErrorResponse<BasePackageInfoResponse> response) {
            r.onResponse(response);
        }
    }

    @Test
    public void lookupSucceedsAndBodyIsParsedIntoTheCallbackType() throws Exception {
        PackageCallback cb = new PackageCallback();
        QuickCall.newBuilder(server.baseUrl() + "/api/orion/op/package/wb")
                .setJsonString("{\"waybill_code\":\"YT1234567\"}")
                .build()
                .enqueue(cb);
        cb.r.await();

        assertNull(cb.r.failure);
        HttpErrorResponse<BasePackageInfoResponse> resp = cb.r.response;
        assertEquals(200, resp.code());
        assertTrue(cb.r.onMain);
        BasePackageInfoResponse body = resp.body();
        assertTrue(body.success);
        assertEquals("P100", body.result.id);
        assertEquals("A-3", body.result.shelfNumber);
        assertTrue(server.requests().contains("POST /api/orion/op/package/wb"));
    }

    @Test
    public void httpErrorKeepsTheBodyAsErrorTextAndLeavesNoData() throws Exception {
        PackageCallback cb = new PackageCallback();
        QuickCall.newBuilder(server.baseUrl() + "/api/orion/op/package/none")
                .setJsonString("{}")
                .setRetryEnabled(false)
                .build()
                .enqueue(cb);
        cb.r.await();

        HttpErrorResponse<BasePackageInfoResponse> resp = cb.r.response;
        assertNotNull(resp);
        assertEquals(404, resp.code());
        assertFalse(resp.isSuccessful());
        assertNull(resp.body());
        assertTrue(resp.errorBody().contains("no such endpoint"));
    }

    @Test
    public void noNetworkEndsInOnFailure() throws Exception {
        server.stop();
        PackageCallback cb = new PackageCallback();
        QuickCall.newBuilder(server.baseUrl() + "/api/orion/op/package/wb")
                .setJsonString("{}")
                .build()
                .enqueue(cb);
        cb.r.await();

        assertNull(cb.r.response);
        assertNotNull(cb.r.failure);
    }
}
