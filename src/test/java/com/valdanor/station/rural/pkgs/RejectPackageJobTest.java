package com.valdanor.station.rural.pkgs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rural returned-parcels screen (route "reject_package_page", opened from the rural home): it opens on the first page of
 * the station's parcels in the RETURN column, and only those.
 */
@RunWith(RobolectricTestRunner.class)
public class RejectPackageJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        order("SO1", "RETURN", "YT2000001");
        order("SO2", "RETURN", "YT2000002");
        order("SO3", "IN_CABINET", "YT2000003");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void order(String siteOrderSn, String column, String trackingNumber) {
        JsonObject o = new JsonObject();
        o.addProperty("site_order_sn", siteOrderSn);
        o.addProperty("tracking_number", trackingNumber);
        o.addProperty("column_name", column);
        server.table("rural_orders").put(siteOrderSn, o);
    }

    @Test
    public void opensOnTheReturnedParcels() throws Exception {
        MainActivity home = RuralStation.openHome();
        Router.build("reject_package_page").go(home);
        RejectPackageActivity activity = RuralStation.next(home, RejectPackageActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view_send_back_waybill);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();

        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (Object item : adapter.getItems()) {
                if (item instanceof DeliveryOrder) {
                    shown.add(((DeliveryOrder) item).trackingNumber);
                }
            }
        }
        shown.sort(null);
        assertEquals("[YT2000001, YT2000002]", shown.toString());
    }

    private static int rowCount(LoadMoreAdapter adapter) {
        int rows = 0;
        for (Object item : adapter.getItems()) {
            if (item instanceof DeliveryOrder) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void loadMoreAddsTheSecondPageBelowTheFirst() throws Exception {
        for (int i = 10; i < 31; i++) {
            order("SO" + i, "RETURN", "YT20000" + i);
        }
        MainActivity home = RuralStation.openHome();
        Router.build("reject_package_page").go(home);
        RejectPackageActivity activity = RuralStation.next(home, RejectPackageActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view_send_back_waybill);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        ApiBackend.await(() -> rowCount(adapter) == 20, 60000);
        assertEquals(20, rowCount(adapter));

        activity.onLoadMore();
        ApiBackend.await(() -> rowCount(adapter) == 23, 60000);
        assertEquals("the 23 returned parcels after the second page", 23, rowCount(adapter));
    }
}
