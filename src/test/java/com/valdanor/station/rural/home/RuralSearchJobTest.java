package com.valdanor.station.rural.home;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.UiComponent.Detail.RuralPacketDetailActivity;
import com.valdanor.station.rural.foundation.search.RuralStationSearchView;
import com.valdanor.station.rural.home.search.RuralSearchActivity;
import com.valdanor.station.rural.home.search.pure.RuralPureSearchActivity;
import com.valdanor.station.rural_scan_component.activity.RuralScanActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * From the rural home's search entry (route rural_search_page), a waybill typed and searched finds
 * the station's order with that tracking number, and its card opens its detail; a code read by the
 * search page's scan finds its order, and an unknown one shows the not-found text.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralSearchJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT3000001");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT3000002").addProperty("pick_code", "2-1-7");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void waybillIsFoundAndItsDetailOpens() throws Exception {
        MainActivity home = RuralStation.openHome();
        RuralStation.tap(home.findViewById(R.id.entry_search));
        RuralSearchActivity search = RuralStation.next(home, RuralSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_input)).setText("YT3000002");
        RuralStation.tap(search.findViewById(R.id.tv_search));

        List<DeliveryOrder> found = found(search);
        assertEquals(1, found.size());
        assertEquals("SO2", found.get(0).siteOrderSn);

        search.onCardClick(found.get(0));
        RuralPacketDetailActivity detail = RuralStation.next(search, RuralPacketDetailActivity.class);
        TextView pickCode = detail.findViewById(R.id.tv_detail_sub_tip);
        ApiBackend.await(() -> "2-1-7".contentEquals(pickCode.getText()), 10000);
        assertEquals("2-1-7", pickCode.getText().toString());

        // the search page's scan: the code read opens the search for it
        RuralStation.tap(search.findViewById(R.id.iv_scan));
        RuralScanActivity scan = RuralStation.next(search, RuralScanActivity.class);
        scan.getResult(read("YT3000001"));
        RuralSearchActivity scanned = RuralStation.next(scan, RuralSearchActivity.class);
        found = found(scanned);
        assertEquals(1, found.size());
        assertEquals("SO1", found.get(0).siteOrderSn);

        RuralStation.tap(scanned.findViewById(R.id.iv_scan));
        scan = RuralStation.next(scanned, RuralScanActivity.class);
        scan.getResult(read("YT3999999"));
        RuralSearchActivity unknown = RuralStation.next(scan, RuralSearchActivity.class);
        TextView hint = unknown.findViewById(R.id.hint_content);
        ApiBackend.await(() -> unknown.findViewById(R.id.empty_holder).getVisibility() == View.VISIBLE, 30000);
        assertEquals("暂未找到近30天内符合条件的运单", hint.getText().toString());
        assertEquals(0, found(unknown).size());

        // digits found in two receivers' mobiles: one row each, masked, to pick from; a row's eye
        // shows its mobile in full (package/float_layer/complete/receiver/mobile)
        server.table("rural_orders").get("SO1").addProperty("receiver_mobile", "13900005678");
        server.table("rural_orders").get("SO2").addProperty("receiver_mobile", "13700005678");
        RuralStation.tap(home.findViewById(R.id.entry_search));
        RuralSearchActivity byDigits = RuralStation.next(home, RuralSearchActivity.class);
        ((EditText) byDigits.findViewById(R.id.et_input)).setText("5678");
        RuralStation.tap(byDigits.findViewById(R.id.tv_search));
        android.widget.PopupWindow[] menu = new android.widget.PopupWindow[1];
        RuralStation.advanceUntil(() -> (menu[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && menu[0].isShowing() && menu[0].getContentView().findViewById(R.id.menu_view) != null);
        RecyclerView receivers = menu[0].getContentView().findViewById(R.id.menu_view);
        receivers.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        receivers.layout(0, 0, 1000, 1000);
        assertEquals(2, receivers.getChildCount());
        View row = null;
        for (int i = 0; i < receivers.getChildCount(); i++) {
            if ("137****5678".equals(((TextView) receivers.getChildAt(i).findViewById(R.id.primary_text)).getText().toString())) {
                row = receivers.getChildAt(i);
            }
        }
        TextView shown = row.findViewById(R.id.primary_text);
        RuralStation.tap(row.findViewById(R.id.check_view));
        RuralStation.advanceUntil(() -> "13700005678".equals(shown.getText().toString()));
        assertEquals("13700005678", shown.getText().toString());
    }

    /** The orders the page lists once its search has answered (none if it shows the not-found text). */
    private static List<DeliveryOrder> found(RuralSearchActivity page) throws InterruptedException {
        LoadMoreAdapter adapter = (LoadMoreAdapter) ((RecyclerView) page.findViewById(R.id.rv_package)).getAdapter();
        List<DeliveryOrder> found = new ArrayList<>();
        ApiBackend.await(() -> {
            found.clear();
            for (Object item : adapter.getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) { // not the footer
                    found.add((DeliveryOrder) item);
                }
            }
            return !found.isEmpty() || page.findViewById(R.id.empty_holder).getVisibility() == View.VISIBLE;
        }, 30000);
        return found;
    }

    /** The view under root that shows the text, if any. */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The orders a list's adapter holds once it holds some. */
    private static List<DeliveryOrder> listed(RecyclerView list) throws InterruptedException {
        List<DeliveryOrder> shown = new ArrayList<>();
        RuralStation.advanceUntil(() -> {
            shown.clear();
            for (Object item : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
                if (item instanceof DeliveryOrder && ((DeliveryOrder) item).siteOrderSn != null) {
                    shown.add((DeliveryOrder) item);
                }
            }
            return !shown.isEmpty();
        });
        return shown;
    }

    @Test
    public void selectedOrderFlashesItsLightAndOtherSitesAreSearched() throws Exception {
        server.table("rural_orders").get("SO2").addProperty("light_sn", "L7");
        RuralStation.order(server, "SO9", "IN_CABINET", "YT3000009").addProperty("site_code", "RS999");
        server.table("rural_orders").get("SO9").addProperty("pick_code", "9-1-1");
        // the station's setting that offers turning lights off (the page's more menu)
        com.google.gson.JsonObject setting = new com.google.gson.JsonObject();
        setting.addProperty("batch_flash_turn_off_gray", true);
        server.table("rural_station_settings").put("RS301", setting);
        MainActivity home = RuralStation.openHome();
        RuralStation.advanceUntil(() -> RuralBaseSettingManager.getInstance().isBatchFlashTurnOffGray());
        RuralStation.tap(home.findViewById(R.id.entry_search));
        RuralSearchActivity search = RuralStation.next(home, RuralSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_input)).setText("YT3000002");
        RuralStation.tap(search.findViewById(R.id.tv_search));

        // light/batch_flash: the selected order's light strip flashes
        DeliveryOrder order = found(search).get(0);
        order.setSelected(true);
        search.onSelectChanged(order);
        RuralStation.tap(search.findViewById(R.id.tv_batch_sign)); // the light button (the page swaps the two)
        RuralStation.advanceUntil(() -> "FLASH".equals(server.table("rural_orders").get("SO2").get("light_status") == null
                ? null : server.table("rural_orders").get("SO2").get("light_status").getAsString()));
        assertEquals("FLASH", server.table("rural_orders").get("SO2").get("light_status").getAsString());

        // light/batch_turn_off: the more menu's 批量关灯 turns the selected order's light off
        RuralStation.tap(search.findViewById(R.id.tv_more));
        View turnOff = withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "批量关灯");
        RuralStation.tap(turnOff);
        RuralStation.advanceUntil(() -> "OFF".equals(server.table("rural_orders").get("SO2").get("light_status").getAsString()));
        assertEquals("OFF", server.table("rural_orders").get("SO2").get("light_status").getAsString());

        // delivery/order/search: the pure search's other-site tab finds another site's order
        RuralStation.tap(search.findViewById(R.id.fake_search_input));
        RuralPureSearchActivity pure = RuralStation.next(search, RuralPureSearchActivity.class);
        RuralStation.tap(pure.findViewById(R.id.tv_call_sign));
        ((RuralStationSearchView) pure.findViewById(R.id.station_searchBar)).setETText("YT3000009");
        pure.searchWithInput(); // the search box's search
        ViewGroup pager = pure.findViewById(R.id.viewPager);
        RuralStation.advanceUntil(() -> pager.getChildCount() > 1);
        List<DeliveryOrder> other = listed(pager.getChildAt(1).findViewById(R.id.rv_search_result));
        assertEquals("SO9", other.get(0).siteOrderSn);

        // its card opens its detail (delivery/order/detail by the row's delivery_order_sn)
        RecyclerView rows = pager.getChildAt(1).findViewById(R.id.rv_search_result);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 1920);
        RuralStation.tap(rows.getChildAt(0).findViewById(R.id.cl_select));
        RuralPacketDetailActivity detail = RuralStation.next(pure, RuralPacketDetailActivity.class);
        TextView pickCode = detail.findViewById(R.id.tv_detail_sub_tip);
        RuralStation.advanceUntil(() -> "9-1-1".contentEquals(pickCode.getText()));
        assertEquals("9-1-1", pickCode.getText().toString());
    }
}
