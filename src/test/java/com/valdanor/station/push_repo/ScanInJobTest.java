package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.multi_packages.entity.MultiPackagesItem;
import com.valdanor.station.multi_packages.entity.MultiPackagesResponse;
import com.valdanor.station.multi_packages.query.QueryApi;
import com.valdanor.station.push_repo.entity.NeedCommunicateCountEntity;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scanning parcels in as the scan-in screen submits them (PushRequestService, with the fields
 * ScanInController puts in): a parcel put on a shelf is then found by the addressee search
 * (QueryApi.queryMulti) under its mobile's last four digits; one that needs the addressee told
 * first is counted among those waiting to be told.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static Map<String, String> scanned(String waybill, String mobile) {
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", waybill);
        params.put("mobile", mobile);
        params.put("customer_name", "Li Lei");
        params.put("shelf_number", "A1");
        params.put("pickup_code", "0012");
        params.put("wp_name", "Express");
        params.put("type", "1");
        return params;
    }

    private static <T> T await(Object[] box) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (box[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** Puts the answer (or "failed: ...") in box[0]; made per type, as JsonCallback parses into its type argument. */
    private abstract static class Into<T> extends JsonCallback<T> {
        private final Object[] box;

        Into(Object[] box) {
            this.box = box;
        }

        @Override
        public void onSuccess(int code, T data) {
            box[0] = data != null ? data : "empty";
        }

        @Override
        public void onFailure(int code, String errorMsg) {
            box[0] = "failed: " + errorMsg;
        }
    }

    @Test
    public void scannedParcelIsFoundBySearch() throws Exception {
        Object[] in = new Object[1];
        PushRequestService.createCabinetInNew(scanned("YT1000001", "13800001234"), new Into<ScanInResultResponse>(in) {});
        Object scanIn = await(in);
        assertEquals(String.valueOf(scanIn), true, scanIn instanceof ScanInResultResponse && ((ScanInResultResponse) scanIn).success);

        Object[] found = new Object[1];
        QueryApi.queryMulti("1234", new Into<MultiPackagesResponse>(found) {});
        Object search = await(found);
        assertNotNull(search);
        List<MultiPackagesItem> items = ((MultiPackagesResponse) search).getPackages();
        assertEquals(1, items.size());
        assertEquals("138****1234", items.get(0).mobile);
        assertEquals(1, items.get(0).packageCount);
    }

    @Test
    public void parcelToBeToldIsCountedAsWaiting() throws Exception {
        Object[] in = new Object[1];
        PushRequestService.createCommunicatedNew(scanned("YT1000002", "13900005678"), new Into<ScanInResultResponse>(in) {});
        assertEquals(true, ((ScanInResultResponse) await(in)).success);

        Object[] count = new Object[1];
        PushRequestService.queryCommunicatedCount(new Into<NeedCommunicateCountEntity>(count) {});
        assertEquals(1, ((NeedCommunicateCountEntity) await(count)).count);
    }
}
