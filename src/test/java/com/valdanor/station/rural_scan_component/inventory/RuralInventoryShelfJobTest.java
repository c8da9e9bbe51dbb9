package com.valdanor.station.rural_scan_component.inventory;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.inventory.entity.InvShelfSearchResponse;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf inventory (route rural_inventory_shelf, as the inventory check opens it): it lists
 * the shelf layers that hold parcels in the cabinet, with their stock.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralInventoryShelfJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        String[][] orders = {{"SO1", "3-1-1"}, {"SO2", "3-1-2"}, {"SO3", "3-2-1"}, {"SO4", "4-1-1"}};
        for (String[] o : orders) {
            RuralStation.order(server, o[0], "IN_CABINET", "YT7" + o[0]).addProperty("pick_code", o[1]);
        }
        RuralStation.order(server, "SO5", "SIGNED", "YT7SO5").addProperty("pick_code", "3-1-3");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static List<String> layers(RecyclerView list, int count) throws Exception {
        List<String> shown = new ArrayList<>();
        RuralStation.advanceUntil(() -> {
            shown.clear();
            for (Object item : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
                if (item instanceof InvShelfSearchResponse.ShelfLayerItem) {
                    InvShelfSearchResponse.ShelfLayerItem layer = (InvShelfSearchResponse.ShelfLayerItem) item;
                    shown.add(layer.shelfCode + "-" + layer.layerNo + ":" + layer.stockNum);
                }
            }
            return shown.size() == count;
        });
        return shown;
    }

    @Test
    public void shelfLayersAreListedWithTheirStock() throws Exception {
        MainActivity home = RuralStation.openHome();
        // the page's slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", "INV1");
        Router.build("rural_inventory_shelf").with(bundle).go(home);
        RuralInventoryShelfActivity page = RuralStation.next(home, RuralInventoryShelfActivity.class);
        RecyclerView list = page.findViewById(R.id.recycler_view);

        String shown = layers(list, 3).toString();
        List<String> pageLog = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.contains("RuralInventoryShelf") || String.valueOf(item.msg).contains("invck")) {
                pageLog.add(item.tag + ": " + item.msg);
            }
        }
        assertEquals("requests " + server.requests() + ", toast " + ShadowToast.getTextOfLatestToast() + ", log " + pageLog,
                "[3-1:2, 3-2:1, 4-1:1]", shown);
    }
}
