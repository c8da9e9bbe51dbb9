package com.valdanor.station.inventory.packages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.inventory.entity.UncountedPackageItem;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The inventory's "parcels not counted yet" list (route "station_inventory_packages", opened for a
 * shelf): it shows the shelf's parcels that the inventory has not counted, and only those.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagesListJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        parcel("YT4000001", "A1", false);
        parcel("YT4000002", "A1", true);
        parcel("YT4000003", "B2", false);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void parcel(String waybill, String shelf, boolean counted) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill);
        p.addProperty("waybill_code", waybill);
        p.addProperty("shelf_number", shelf);
        p.addProperty("status", "in");
        p.addProperty("counted", counted);
        server.table("packages").put(waybill, p);
    }

    @Test
    public void showsTheShelfsUncountedParcels() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackagesListActivity.class);
        intent.putExtra("shelf_number", "A1");
        PackagesListActivity activity = Robolectric.buildActivity(PackagesListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();

        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (Object item : adapter.getItems()) {
                if (item instanceof UncountedPackageItem) {
                    shown.add(((UncountedPackageItem) item).waybillCode);
                }
            }
        }
        assertEquals("[YT4000001]", shown.toString());
    }
}
