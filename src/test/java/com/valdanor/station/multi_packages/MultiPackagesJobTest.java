package com.valdanor.station.multi_packages;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.multi_packages.entity.MultiPackagesItem;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import me.drakeet.multitype.MultiTypeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The addressees with several parcels (route "station_multi_packages"): the screen opens on the
 * addressees holding more than one parcel in the station, each with its parcel count.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPackagesJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        parcel("YT5000001", "13800001234");
        parcel("YT5000002", "13800001234");
        parcel("YT5000003", "13900005678");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void parcel(String waybill, String mobile) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill);
        p.addProperty("waybill_code", waybill);
        p.addProperty("mobile", mobile);
        p.addProperty("status", "in");
        server.table("packages").put(waybill, p);
    }

    @Test
    public void opensOnTheAddresseesWithSeveralParcels() throws Exception {
        MultiPackagesActivity activity = Robolectric.buildActivity(MultiPackagesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        MultiTypeAdapter adapter = (MultiTypeAdapter) list.getAdapter();

        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (Object item : adapter.getItems()) {
                if (item instanceof MultiPackagesItem) {
                    shown.add(((MultiPackagesItem) item).mobile + " x" + ((MultiPackagesItem) item).packageCount);
                }
            }
        }
        assertEquals("[13800001234 x2]", shown.toString());
    }
}
