package com.valdanor.station.rural_scan_component.inventory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The inventory check (route rural_inventory_check) starts with the station's parcels in the
 * cabinet not counted yet; its shelf inventory (route rural_inventory_shelf, as the check opens
 * it) lists the shelf layers that hold parcels in the cabinet, with their stock.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralInventoryShelfJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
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
        Router.build("rural_inventory_check").go(home);
        RuralInventoryCheckActivity check = RuralStation.next(home, RuralInventoryCheckActivity.class);
        // the whole stock: four parcels in the cabinet, none counted yet
        RuralStation.advanceUntil(() -> check.findViewById(R.id.tv_remaining) != null
                && "4".contentEquals(((TextView) check.findViewById(R.id.tv_remaining)).getText()));
        assertEquals("4", ((TextView) check.findViewById(R.id.tv_remaining)).getText().toString());
        assertEquals("0", ((TextView) check.findViewById(R.id.tv_unstocked)).getText().toString());

        check.findViewById(R.id.top_bar_section2).performClick();
        RuralInventoryShelfActivity page = RuralStation.next(check, RuralInventoryShelfActivity.class);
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
