package com.valdanor.station.rural_scan_component.inventory;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.inventory.entity.InvShelfSearchResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The inventory check (route rural_inventory_check) starts with the station's parcels in the
 * cabinet not counted yet; its shelf inventory (route rural_inventory_shelf, as the check opens
 * it) lists the shelf layers that hold parcels in the cabinet, with their stock. Waybills read
 * are counted (an unknown one is told) and a count is taken back by its row's delete; the check
 * finished shows its details, where the parcels not found can be chosen and signed, and a
 * re-check starts a new count.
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
        RuralStation.order(server, "SO5", "OUT_CABINET", "YT7SO5").addProperty("pick_code", "3-1-3");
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

    private RuralInventoryCheckActivity openCheck() throws InterruptedException {
        MainActivity home = RuralStation.openHome();
        // the page's slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Router.build("rural_inventory_check").go(home);
        RuralInventoryCheckActivity check = RuralStation.next(home, RuralInventoryCheckActivity.class);
        RuralStation.advanceUntil(() -> check.findViewById(R.id.tv_remaining) != null
                && "4".contentEquals(((TextView) check.findViewById(R.id.tv_remaining)).getText()));
        return check;
    }

    /** The camera reads a waybill once the page takes frames again (it holds them a second after each). */
    private static void scan(RuralInventoryCheckActivity check, String waybill) throws InterruptedException {
        RuralStation.advanceUntil(() -> (int) ReflectionHelpers.getField(check, "busyCount") == 0);
        check.getResult(read(waybill));
    }

    private static String counted(RuralInventoryCheckActivity check) {
        return ((TextView) check.findViewById(R.id.tv_unstocked)).getText().toString();
    }

    /** The text of the message the page shows over itself, if any. */
    private static String told(android.app.Activity page) {
        TextView toast = page.getWindow().getDecorView().findViewById(R.id.tv_toast_content);
        return toast == null ? null : toast.getText().toString();
    }

    private boolean checked(String sn) {
        return server.table("rural_orders").get(sn).has("invck_checked");
    }

    /** The check finished by its slider, its details opened with the two counted. */
    private RuralInventoryDetailsActivity finishWithTwoCounted() throws InterruptedException {
        RuralInventoryCheckActivity check = openCheck();
        scan(check, "YT7SO1");
        RuralStation.advanceUntil(() -> "1".equals(counted(check)));
        scan(check, "YT7SO2");
        RuralStation.advanceUntil(() -> "2".equals(counted(check)));
        SeekBar slider = check.findViewById(R.id.bottom_sheet_layout).findViewById(R.id.asb_move).findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> started(check, RuralInventoryDetailsActivity.class));
        return RuralStation.next(check, RuralInventoryDetailsActivity.class);
    }

    /** Whether the screen last started is of the given type. */
    private static boolean started(android.app.Activity from, Class<?> type) {
        android.content.Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && type.getName().equals(next.getComponent().getClassName());
    }

    /** The details tab of the given state (10 counted, 20 not counted), its list loaded with count rows. */
    private static RuralInventoryDetailsFragment tab(RuralInventoryDetailsActivity page, int state, int count) throws InterruptedException {
        RuralInventoryDetailsFragment[] tab = new RuralInventoryDetailsFragment[1];
        RuralStation.advanceUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof RuralInventoryDetailsFragment && f.getView() != null
                        && f.getArguments().getInt("invck_status") == state
                        && ((LoadMoreAdapter) ((RecyclerView) f.getView().findViewById(R.id.inv_recycle_view)).getAdapter()).getItems().stream()
                        .filter(item -> item instanceof ScanResultItemEntity).count() == count) {
                    tab[0] = (RuralInventoryDetailsFragment) f;
                }
            }
            return tab[0] != null;
        });
        assertEquals(state, tab[0].getArguments().getInt("invck_status"));
        return tab[0];
    }

    @Test
    public void twoWaybillsReadAreCountedAndAnUnknownOneIsTold() throws Exception {
        RuralInventoryCheckActivity check = openCheck();
        scan(check, "YT7SO1");
        RuralStation.advanceUntil(() -> "1".equals(counted(check)));
        scan(check, "YT7SO3");
        RuralStation.advanceUntil(() -> "2".equals(counted(check)));
        scan(check, "YT7000");
        RuralStation.advanceUntil(() -> told(check) != null);
        assertEquals("运单号不存在或已签收", told(check));
        assertEquals("2", counted(check));
        assertEquals("4", ((TextView) check.findViewById(R.id.tv_remaining)).getText().toString());
        assertEquals(true, checked("SO1") && checked("SO3") && !checked("SO2"));
    }

    @Test
    public void aCountIsTakenBackByItsRowsDelete() throws Exception {
        RuralInventoryCheckActivity check = openCheck();
        scan(check, "YT7SO1");
        RuralStation.advanceUntil(() -> "1".equals(counted(check)));
        RecyclerView rows = check.findViewById(R.id.bottom_sheet_layout).findViewById(R.id.rv_package_result);
        // the sheet opened by its handle shows the counted rows
        RuralStation.tap(check.findViewById(R.id.bottom_sheet_layout).findViewById(R.id.ll_expand_handle));
        RuralStation.advanceUntil(() -> rows.getChildCount() == 1);
        // laid out 1080 px wide, the row's 删除 has room for a finger
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, rows.getMeasuredWidth(), rows.getMeasuredHeight());
        assertTrue(rows.getChildAt(0).findViewById(R.id.delete_btn).getWidth() > 0);
        RuralStation.tap(rows.getChildAt(0).findViewById(R.id.delete_btn));
        RuralStation.advanceUntil(() -> check.getSupportFragmentManager().findFragmentByTag("InvBottomDeleteDialog") != null
                && check.getSupportFragmentManager().findFragmentByTag("InvBottomDeleteDialog").getView() != null);
        StandardNormalDialog dialog = (StandardNormalDialog) check.getSupportFragmentManager().findFragmentByTag("InvBottomDeleteDialog");
        RuralStation.tap(dialog.getView().findViewById(R.id.tv_normal_confirm));
        RuralStation.advanceUntil(() -> !checked("SO1") && rows.getAdapter().getItemCount() == 0);
        assertFalse(checked("SO1"));
        assertEquals("0", counted(check));
    }

    @Test
    public void theFinishedChecksUncountedParcelsChosenAreSigned() throws Exception {
        RuralInventoryDetailsActivity page = finishWithTwoCounted();
        tab(page, 10, 2);
        RuralInventoryDetailsFragment notFound = tab(page, 20, 2);
        // laid out as a phone does: the foot bar's sign button shows its word at a bar's height, not over the whole page
        View root = notFound.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View sign = root.findViewById(R.id.btn_sign);
        assertEquals("签收 true", (sign instanceof TextView ? ((TextView) sign).getText() : "") + " "
                + (sign.getHeight() > 0 && sign.getHeight() < 1920 / 4));
        RuralStation.tap(notFound.getView().findViewById(R.id.ll_select_all));
        RuralStation.tap(notFound.getView().findViewById(R.id.btn_sign));
        RuralStation.advanceUntil(() -> "OUT_CABINET".equals(column("SO3")) && "OUT_CABINET".equals(column("SO4")));
        assertEquals("OUT_CABINET OUT_CABINET IN_CABINET", column("SO3") + " " + column("SO4") + " " + column("SO1"));
    }

    @Test
    public void aReCheckFromTheDetailsStartsANewCount() throws Exception {
        RuralInventoryDetailsActivity page = finishWithTwoCounted();
        RuralInventoryDetailsFragment countedTab = tab(page, 10, 2);
        RuralStation.tap(countedTab.getView().findViewById(R.id.bt_re_check));
        RuralStation.advanceUntil(() -> started(page, RuralInventoryCheckActivity.class));
        RuralInventoryCheckActivity again = RuralStation.next(page, RuralInventoryCheckActivity.class);
        RuralStation.advanceUntil(() -> again.findViewById(R.id.tv_unstocked) != null && "0".equals(counted(again))
                && server.requests().contains("POST /logistics/codelivery/invck/v2/re_invck"));
        assertEquals("0", counted(again));
        assertEquals("4", ((TextView) again.findViewById(R.id.tv_remaining)).getText().toString());
    }

    private String column(String sn) {
        return server.table("rural_orders").get(sn).get("column_name").getAsString();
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
