package com.valdanor.station.send_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.station_package_common.detail.PacketDetailActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The send-home lists (route delivery_to_home, as the home menu's tile opens it): the parcels to send
 * home show as one card per addressee, the last parcel to come in first, parcels with no address stay
 * off the list, a row reloaded after its detail keeps its buttons, and a parcel handed out from its card's
 * button leaves the waiting list. A waiting parcel's addressee is told again from its button, and a
 * signed one is taken back into the station from its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SendHomeListJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
        scanIn("YT9000001", "13800001111", "Room 3, Block 2");
        scanIn("YT9000002", "13800001111", "Room 3, Block 2");
        scanIn("YT9000003", "13900002222", null);
    }

    @After
    public void tearDown() {
        // the next test starts signed out (the list's test signs in from the start)
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "SendHomeListJobTest", "test done");
        ApiBackend.stop(server);
    }

    private void scanIn(String waybill, String mobile, String address) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", waybill);
        params.put("mobile", mobile);
        params.put("customer_name", "Li Lei");
        params.put("shelf_number", "C3");
        params.put("pickup_code", waybill.substring(6));
        if (address != null) {
            params.put("address", address);
        }
        final boolean[] done = new boolean[1];
        PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                done[0] = data != null && data.success;
            }
        });
        ApiBackend.await(() -> done[0], 10000);
        assertTrue("not scanned in: " + waybill, done[0]);
    }

    private static ViewGroup card(RecyclerView list) {
        return list.getChildCount() == 0 ? null : (ViewGroup) list.getChildAt(0);
    }

    private static int parcels(RecyclerView list) {
        ViewGroup card = card(list);
        return card == null ? 0 : ((ViewGroup) card.findViewById(R.id.send_home_card_items)).getChildCount();
    }

    @Test
    public void listsParcelsToSendHomeAndHandsOneOut() throws Exception {
        // the home menu's send-home tile
        StationHome station = StationHome.on(server);
        station.addHomeMenuTile("送货上门", 1, "delivery_to_home");
        MainActivity main = station.home();
        StationHome.homeMenuTile(main, "送货上门").performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SendHomeMainActivity.class.getName(), open.getComponent().getClassName());
        SendHomeMainActivity page = Robolectric.buildActivity(SendHomeMainActivity.class, open).setup().get();
        RecyclerView list = page.findViewById(R.id.send_home_list_packages);
        ApiBackend.await(() -> parcels(list) == 2, 60000);
        assertEquals(1, list.getChildCount());
        assertEquals(2, parcels(list));
        assertEquals("Li Lei Room 3, Block 2", ((TextView) card(list).findViewById(R.id.send_home_card_title)).getText().toString());

        // a row's detail opened and closed (result 200): the row is loaded again with its buttons
        View row = ((ViewGroup) card(list).findViewById(R.id.send_home_card_items)).getChildAt(0);
        row.performClick();
        ShadowActivity.IntentForResult toDetail = shadowOf(page).getNextStartedActivityForResult();
        PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class, toDetail.intent).setup().get();
        ApiBackend.await(() -> shadowOf(detail).getResultCode() == 200, 60000);
        shadowOf(page).receiveResult(toDetail.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ApiBackend.await(() -> parcels(list) == 2 && ((ViewGroup) card(list).findViewById(R.id.send_home_card_items)).getChildAt(0) != row, 60000);
        ViewGroup buttons = ((ViewGroup) card(list).findViewById(R.id.send_home_card_items)).getChildAt(0).findViewById(R.id.send_home_item_buttons);
        assertEquals(3, buttons.getChildCount());
        assertEquals("出库", ((TextView) buttons.getChildAt(0)).getText().toString());

        ViewGroup items = card(list).findViewById(R.id.send_home_card_items);
        // the last parcel to come in first
        assertEquals("YT9000002", ((TextView) items.getChildAt(0).findViewById(R.id.send_home_item_waybill)).getText().toString());
        assertEquals("YT9000001", ((TextView) items.getChildAt(1).findViewById(R.id.send_home_item_waybill)).getText().toString());
        String waybill = ((TextView) items.getChildAt(0).findViewById(R.id.send_home_item_waybill)).getText().toString();
        Thread.sleep(600); // the buttons ignore a tap within 500 ms of the tile's
        ((ViewGroup) items.getChildAt(0).findViewById(R.id.send_home_item_buttons)).getChildAt(0).performClick();

        ApiBackend.await(() -> parcels(list) == 1, 60000);
        assertEquals(1, parcels(list));
        for (JsonObject p : server.table("packages").values()) {
            if (waybill.equals(p.get("waybill_code").getAsString())) {
                assertEquals("out", p.get("status").getAsString());
            }
        }
    }

    private JsonObject parcel(String waybill) {
        for (JsonObject p : server.table("packages").values()) {
            if (waybill.equals(p.get("waybill_code").getAsString())) {
                return p;
            }
        }
        return null;
    }

    /** The first parcel row's button at the index, on the tab's list (0 waiting, 1 signed). */
    private static View button(SendHomeMainActivity page, int tab, int index) {
        ViewGroup pager = page.findViewById(R.id.view_pager);
        RecyclerView list = pager.getChildAt(tab).findViewById(R.id.send_home_list_packages);
        ViewGroup card = card(list);
        if (card == null || ((ViewGroup) card.findViewById(R.id.send_home_card_items)).getChildCount() == 0) {
            return null;
        }
        ViewGroup buttons = ((ViewGroup) card.findViewById(R.id.send_home_card_items)).getChildAt(0).findViewById(R.id.send_home_item_buttons);
        return buttons.getChildCount() > index ? buttons.getChildAt(index) : null;
    }

    @Test
    public void tellsTheAddresseeAndTakesAParcelBack() throws Exception {
        // one parcel was handed out before
        parcel("YT9000001").addProperty("status", "out");
        SendHomeMainActivity page = Robolectric.buildActivity(SendHomeMainActivity.class).setup().get();

        ApiBackend.await(() -> button(page, 0, 1) != null, 10000);
        assertEquals("通知", ((TextView) button(page, 0, 1)).getText().toString());
        button(page, 0, 1).performClick();
        ApiBackend.await(() -> parcel("YT9000002").has("notify_count"), 10000);
        assertEquals(1, parcel("YT9000002").get("notify_count").getAsInt());

        Thread.sleep(600); // the buttons ignore a second tap within 500 ms
        ApiBackend.await(() -> button(page, 1, 0) != null, 10000);
        assertEquals("撤回出库", ((TextView) button(page, 1, 0)).getText().toString());
        button(page, 1, 0).performClick();
        ApiBackend.await(() -> "in".equals(parcel("YT9000001").get("status").getAsString()), 10000);
        assertEquals("in", parcel("YT9000001").get("status").getAsString());
    }
}
