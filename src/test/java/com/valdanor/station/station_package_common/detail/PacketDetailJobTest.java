package com.valdanor.station.station_package_common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The parcel detail screen (PacketDetailActivity, opened with a "package_id"): a parcel scanned in
 * is shown with its waybill and pickup code.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDetailJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void showsTheScannedParcel() throws Exception {
        Map<String, String> scanned = new HashMap<>();
        scanned.put("waybill_code", "YT3000001");
        scanned.put("mobile", "13800004321");
        scanned.put("shelf_number", "B2");
        scanned.put("pickup_code", "0031");
        scanned.put("type", "1");
        Object[] in = new Object[1];
        PushRequestService.createCabinetInNew(scanned, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                in[0] = data;
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                in[0] = errorMsg;
            }
        });
        waitFor(() -> in[0] != null);
        assertTrue(String.valueOf(in[0]), in[0] instanceof ScanInResultResponse);
        String packageId = server.table("packages").keySet().iterator().next();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class);
        intent.putExtra("package_id", packageId);
        PacketDetailActivity activity = Robolectric.buildActivity(PacketDetailActivity.class, intent).setup().get();
        TextView waybill = activity.findViewById(R.id.tv_waybill_code);
        TextView pickupCode = activity.findViewById(R.id.tv_pickup_code);
        waitFor(() -> "YT3000001".contentEquals(waybill.getText()));

        assertEquals("YT3000001", waybill.getText().toString());
        assertTrue(pickupCode.getText().toString().contains("0031"));
    }
}
