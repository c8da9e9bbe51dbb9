package com.valdanor.station.rural.delivery_management;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.Dialog.RuralPacketManagementDialog;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The delivery management list, opened from its entry on the rural home (route
 * delivery_manager): its first tab shows the orders out for delivery, and one of them is signed to
 * a signer picked from the station's signer list ("选择签收人") and leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementListJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        RuralStation.order(server, "SO1", "SEND", "YT4000001");
        RuralStation.order(server, "SO2", "SEND", "YT4000002");
        RuralStation.order(server, "SO3", "SIGN", "YT4000003");
        JsonObject signer = new JsonObject();
        signer.addProperty("signer", "Neighbour Wang");
        server.table("rural_signers").put("Neighbour Wang", signer);
        RuralStation.homeOperateEntry(server, "派件管理", "delivery_manager", "delivery.png");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void ordersOutForDeliveryShowAndOneIsSignedToAListedSigner() throws Exception {
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        RuralStation.tap(entries.getChildAt(0));
        ManagementPackageListPage page = RuralStation.next(home, ManagementPackageListPage.class);

        RecyclerView cards = page.findViewById(R.id.rv_management_cards);
        List<String> shown = new ArrayList<>();
        ApiBackend.await(() -> {
            shown.clear();
            for (Object item : ((LoadMoreAdapter) cards.getAdapter()).getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    shown.add(((DeliveryOrder) item).siteOrderSn);
                }
            }
            return shown.size() == 2 && cards.getChildCount() > 0;
        }, 10000);
        shown.sort(null);
        assertEquals("[SO1, SO2]", shown.toString());

        String signed = ((DeliveryOrder) ((LoadMoreAdapter) cards.getAdapter()).getItems().get(0)).siteOrderSn;
        RuralStation.tap(cards.getChildAt(0).findViewWithTag("sign"));
        RuralPacketManagementDialog[] dialog = new RuralPacketManagementDialog[1];
        ApiBackend.await(() -> {
            dialog[0] = (RuralPacketManagementDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RuralPacketManagementDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null
                    && ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildCount() > 0;
        }, 10000);
        View row = ((RecyclerView) dialog[0].getView().findViewById(R.id.v_rc_signer_list)).getChildAt(0);
        assertEquals("Neighbour Wang", ((TextView) row.findViewById(R.id.tv_choose_title)).getText().toString());
        RuralStation.tap(row);
        RuralStation.tap(dialog[0].getView().findViewById(R.id.tv_rc_confirm_button));

        ApiBackend.await(() -> "SIGN".equals(server.table("rural_orders").get(signed).get("column_name").getAsString())
                && server.table("rural_orders").get(signed).has("signer_name"), 10000);
        assertEquals("SIGN", server.table("rural_orders").get(signed).get("column_name").getAsString());
        assertEquals("Neighbour Wang", server.table("rural_orders").get(signed).get("signer_name").getAsString());

        // the signed card leaves the list, the other stays
        List<String> left = new ArrayList<>();
        ApiBackend.await(() -> {
            left.clear();
            for (Object item : ((LoadMoreAdapter) cards.getAdapter()).getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    left.add(((DeliveryOrder) item).siteOrderSn);
                }
            }
            return !left.contains(signed);
        }, 30000);
        assertEquals("[" + ("SO1".equals(signed) ? "SO2" : "SO1") + "]", left.toString());
    }
}
