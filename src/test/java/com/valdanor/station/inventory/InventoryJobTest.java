package com.valdanor.station.inventory;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.dialog.HomePicDialog;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.inventory.entity.UncountedPackageItem;
import com.valdanor.station.inventory.entity.UncountedShelfResponse;
import com.valdanor.station.inventory.packages.PackagesListActivity;
import com.valdanor.station.inventory.shelfs.ShelfListFragment;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inventory (route "station_inventory", opened from the home menu's tile in the shelf mode a new
 * station's settings hold): parcels scanned in are counted as not counted yet; a shelf code the
 * station doesn't have is refused; a shelf typed in shows its parcels and, confirmed, is counted;
 * the shelf list then holds the other shelf, whose parcels its details list; handed out from there,
 * the station's subsidy goods for the inventory pop up.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private void scanIn(String waybill, String shelf) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("waybill_code", waybill);
        params.put("mobile", "13800001234");
        params.put("shelf_number", shelf);
        params.put("wp_name", "Express");
        params.put("type", "1");
        boolean[] done = new boolean[1];
        PushRequestService.createCabinetInNew(params, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                done[0] = data != null && data.success;
            }
        });
        advanceUntil(() -> done[0]);
        assertTrue(waybill, done[0]);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void enter(View page, String code) {
        EditTextWithDelete input = page.findViewById(R.id.et_pre_input);
        input.setText(code);
        input.getEditText().onEditorAction(6);
    }

    /** Taps a view as a user does: past the app's 500 ms double-tap guard (ClickThrottle, on the wall clock). */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        view.performClick();
    }

    @Test
    public void countsShelvesAndConfirmsOne() throws Exception {
        station.addHomeMenuTile("盘点", 7, "");
        MainActivity main = station.home();
        scanIn("YT8000001", "A1");
        scanIn("YT8000002", "A1");
        scanIn("YT8000003", "B2");

        // the home menu's tile, on the station's settings as a new station has them
        StationHome.homeMenuTile(main, "盘点").performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("the inventory did not open", open);
        assertEquals(InventoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("inventoryType", 0));
        InventoryActivity activity = Robolectric.buildActivity(InventoryActivity.class, open).setup().get();
        advanceUntil(() -> activity.findViewById(R.id.et_pre_input) != null
                && "3".equals(text(activity.getWindow().getDecorView(), R.id.tv_uncounted_package_num)));
        View page = activity.getWindow().getDecorView();
        assertEquals("2", text(page, R.id.tv_uncounted_shelf_num));
        assertEquals("3", text(page, R.id.tv_uncounted_package_num));

        // 全库盘点 ⇌ opens the mode list: in its window laid out as a phone's, each mode lies on the dialog's card with a
        // finger's room; its × closes it
        tap(page.findViewById(R.id.fl_station_settings));
        ShadowLooper.idleMainLooper();
        Dialog modes = ShadowDialog.getLatestDialog();
        View window = modes.getWindow().getDecorView();
        float dp = activity.getResources().getDisplayMetrics().density;
        window.measure(View.MeasureSpec.makeMeasureSpec(Math.round(411 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(891 * dp), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        View shelfMode = window.findViewById(R.id.station_tv_confirm);
        assertNotNull("the mode's card", ((View) shelfMode.getParent()).getBackground());
        assertTrue(shelfMode.getWidth() + "x" + shelfMode.getHeight(), shelfMode.getWidth() >= 200 * dp && shelfMode.getHeight() >= 40 * dp);
        tap(window.findViewById(R.id.station_close_btn));
        ShadowLooper.idleMainLooper();
        assertFalse(modes.isShowing());

        // a shelf the station doesn't have: no shelf panel, nothing to confirm
        enter(page, "Z9");
        advanceUntil(() -> !page.findViewById(R.id.btn_submit_inventory).isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.cl_shelf_info).getVisibility());
        assertFalse(page.findViewById(R.id.btn_submit_inventory).isEnabled());

        enter(page, "A1");
        advanceUntil(() -> page.findViewById(R.id.cl_shelf_info).getVisibility() == View.VISIBLE);
        assertEquals("2", text(page, R.id.tv_tab_package_num));
        assertEquals("未盘点", text(page, R.id.tv_shelf_inventory_status));
        tap(page.findViewById(R.id.btn_submit_inventory));
        advanceUntil(() -> "已盘点".equals(text(page, R.id.tv_shelf_inventory_status)));
        assertEquals("已盘点", text(page, R.id.tv_shelf_inventory_status));
        for (JsonObject p : station.server.table("packages").values()) {
            assertEquals(p.toString(), "A1".equals(p.get("shelf_number").getAsString()), p.has("counted") && p.get("counted").getAsBoolean());
        }

        // the shelves left to count: B2 with its one parcel, whose details list it
        tap(page.findViewById(R.id.view_shelf_list));
        advanceUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof ShelfListFragment);
        RecyclerView shelves = activity.findViewById(R.id.recycler_view);
        assertNotNull(shelves);
        List<String> listed = new ArrayList<>();
        advanceUntil(() -> {
            listed.clear();
            for (Object item : ((LoadMoreAdapter) shelves.getAdapter()).getItems()) {
                if (item instanceof UncountedShelfResponse.UncountedShelfResult) {
                    UncountedShelfResponse.UncountedShelfResult shelf = (UncountedShelfResponse.UncountedShelfResult) item;
                    listed.add(shelf.shelf_number + ":" + shelf.package_count);
                }
            }
            return !listed.isEmpty() && shelves.getChildCount() > 0;
        });
        assertEquals("[B2:1]", listed.toString());
        ViewGroup buttons = shelves.getChildAt(0).findViewById(R.id.ll_button);
        View details = null;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (Integer.valueOf(12).equals(buttons.getChildAt(i).getTag())) {
                details = buttons.getChildAt(i);
            }
        }
        assertNotNull(details);
        tap(details);
        Intent detail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PackagesListActivity.class.getName(), detail.getComponent().getClassName());
        PackagesListActivity parcels = Robolectric.buildActivity(PackagesListActivity.class, detail).setup().get();
        LoadMoreAdapter adapter = (LoadMoreAdapter) ((RecyclerView) parcels.findViewById(R.id.recycler_view)).getAdapter();
        List<String> shown = new ArrayList<>();
        advanceUntil(() -> {
            shown.clear();
            for (Object item : adapter.getItems()) {
                if (item instanceof UncountedPackageItem) {
                    shown.add(((UncountedPackageItem) item).waybillCode);
                }
            }
            return !shown.isEmpty();
        });
        assertEquals("[YT8000003]", shown.toString());

        // handing the list's parcels out: the station's subsidy goods for the inventory pop up
        JsonObject goods = new JsonObject();
        goods.addProperty("station_code", "ST201");
        goods.addProperty("scene_type", "INVENTORY");
        goods.addProperty("goods_id", "g-31");
        goods.addProperty("popup_img_url", "");
        goods.addProperty("target_url", "station_msg_main");
        goods.addProperty("cancel_button_text", "下次再说");
        station.server.table("subsidy_goods").put("1", goods);
        tap(parcels.findViewById(R.id.ll_select_all));
        tap(parcels.findViewById(R.id.tv_confirm_button));
        ShadowLooper.idleMainLooper();
        StandardNormalDialog ask = (StandardNormalDialog) parcels.getSupportFragmentManager().findFragmentByTag("RequestBindTelDialog");
        ask.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        advanceUntil(() -> parcels.getSupportFragmentManager().findFragmentByTag("PackagesListActivity") != null);
        HomePicDialog popup = (HomePicDialog) parcels.getSupportFragmentManager().findFragmentByTag("PackagesListActivity");
        assertNotNull("no goods popup", popup);
        ShadowLooper.idleMainLooper();
        assertEquals("下次再说", ((TextView) popup.getDialog().findViewById(R.id.btn_cancel)).getText().toString());
        // laid out in a phone's window (411 x 891 dp), its close has a finger's room
        View popupWindow = popup.getDialog().getWindow().getDecorView();
        popupWindow.measure(View.MeasureSpec.makeMeasureSpec(Math.round(411 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(891 * dp), View.MeasureSpec.EXACTLY));
        popupWindow.layout(0, 0, popupWindow.getMeasuredWidth(), popupWindow.getMeasuredHeight());
        View close = popupWindow.findViewById(R.id.iv_close);
        assertTrue(close.getWidth() / dp + " x " + close.getHeight() / dp + " dp", close.getWidth() >= 40 * dp && close.getHeight() >= 40 * dp);
        assertEquals("out", station.parcel("YT8000003").get("status").getAsString());
    }
}
