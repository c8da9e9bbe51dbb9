package com.valdanor.station.rural_scan_component.distribution;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valdanor.station.push_repo.StationHome;
import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager.ScanType;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.bottomsheet.RuralScanBottomSheetLayout;
import com.valdanor.station.rural_scan_component.commonUi.CommonCodeInputDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Distribution out (the rural home's 分拨出库 entry, route rural_allocate_outbounds): a waybill read
 * before a co-delivery site is picked is refused with a hint; once a site is picked from the
 * station's org list, the read parcel departs to it and is listed. On distribution in (分拨入库,
 * route rural_allocate_inbounds, the same layout) the camera panel's torch takes a finger.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralDistributionOutJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT7000001");
        JsonObject site = new JsonObject();
        site.addProperty("org_code", "SITE2");
        site.addProperty("org_name", "Hill Station");
        site.addProperty("org_type", 2);
        server.table("rural_orgs").put("SITE2", site);
        RuralStation.homeOperateEntry(server, "分拨出库", "rural_allocate_outbounds", "distribution.png");
        JsonObject carrier = new JsonObject();
        carrier.addProperty("shipping_code", "ZTO");
        carrier.addProperty("shipping_name", "ZT Express");
        server.table("rural_shippings").put("ZTO", carrier);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static String toldText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: its last row's 修改 is tapped where it shows
    public void aReadParcelDepartsToThePickedSite() throws Exception {
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        // the sheet's slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        RuralStation.tap(entries.getChildAt(0));
        RuralDistributionOutActivity page = RuralStation.next(home, RuralDistributionOutActivity.class);
        assertEquals("请选择共配站", String.valueOf(((TextView) page.findViewById(R.id.station)).getHint()));

        page.getResult(read("YT7000001"));
        RuralStation.advanceUntil(() -> toldText() != null);
        assertEquals("请先选择共配站", toldText());
        assertFalse(server.table("rural_orders").get("SO1").has("last_action"));

        RuralStation.advanceUntil(() -> page.orgList != null); // the sites the dialog offers, loaded as the page starts
        RuralStation.tap(page.findViewById(R.id.station_switch_layout));
        RuralStationSelectDialog[] dialog = new RuralStationSelectDialog[1];
        RuralStation.advanceUntil(() -> {
            dialog[0] = (RuralStationSelectDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RuralStationSelectDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null;
        });
        RecyclerView sites = dialog[0].getView().findViewById(R.id.rv_info_list);
        // the dialog's window is not drawn while the frames are paused: lay its list out as a frame would
        sites.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        sites.layout(0, 0, sites.getMeasuredWidth(), sites.getMeasuredHeight());
        RuralStation.tap(sites.getChildAt(0));
        assertEquals("Hill Station", ((TextView) page.findViewById(R.id.station)).getText().toString());

        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // past the reads' throttle
        page.getResult(read("YT7000001"));
        JsonObject order = server.table("rural_orders").get("SO1");
        RuralStation.advanceUntil(() -> order.has("depart_site_code"));
        assertEquals("depart", order.get("last_action").getAsString());
        assertEquals("SITE2", order.get("depart_site_code").getAsString());
        RuralStation.advanceUntil(() -> ScanResultStore.getScanResults(ScanType.DISTRIBUTION_OUT) != null
                && !ScanResultStore.getScanResults(ScanType.DISTRIBUTION_OUT).isEmpty());
        assertEquals("SO1", ScanResultStore.getScanResults(ScanType.DISTRIBUTION_OUT).get(0).siteOrderSn);

        // modify_base_info: the listed parcel's 修改 opens its edit, where another carrier is picked and saved;
        // the sheet opened by its arrow, the last (bottom) row's 修改 is tapped by a finger where the phone shows it
        RuralScanBottomSheetLayout sheet = page.findViewById(R.id.bottom_sheet_layout);
        RecyclerView rows = sheet.findViewById(R.id.rv_package_result);
        RuralStation.advanceUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        RuralStation.tap(sheet.findViewById(R.id.ll_expand_handle));
        RuralStation.advanceUntil(sheet::isSheetExpanded);
        fingerTap(page.getWindow().getDecorView(), rows.getChildAt(0).findViewById(R.id.tv_modify));
        CommonCodeInputDialog[] edit = new CommonCodeInputDialog[1];
        RuralStation.advanceUntil(() -> {
            edit[0] = (CommonCodeInputDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof CommonCodeInputDialog).findFirst().orElse(null);
            return edit[0] != null && edit[0].getView() != null;
        });
        assertTrue("a finger on the last row's 修改 opens its edit", edit[0] != null && edit[0].getView() != null);
        // the edit's window (it covers the screen) laid out as a phone's: its close, courier list and 确定 have a finger's room
        View window = edit[0].getDialog().getWindow().getDecorView();
        layOutAsPhone(window);
        for (int id : new int[] {R.id.iv_close_input, R.id.iv_select_shipping_name, R.id.btn_submit}) {
            assertFingerRoom(window, edit[0].getView().findViewById(id));
        }
        RuralStation.tap(edit[0].getView().findViewById(R.id.iv_select_shipping_name));
        RecyclerView[] carriers = new RecyclerView[1];
        RuralStation.advanceUntil(() -> {
            carriers[0] = page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof WpListDialog && f.getView() != null).findFirst()
                    .map(f -> (RecyclerView) f.getView().findViewById(R.id.wp_recycler)).orElse(null);
            return carriers[0] != null && carriers[0].getAdapter() != null && carriers[0].getAdapter().getItemCount() == 2;
        });
        laidOut(carriers[0]);
        for (int i = 0; i < carriers[0].getChildCount(); i++) {
            if ("ZT Express".contentEquals(((TextView) carriers[0].getChildAt(i).findViewById(R.id.wp_name)).getText())) {
                RuralStation.tap(carriers[0].getChildAt(i));
            }
        }
        // the change of carrier asked to be confirmed
        RuralStation.advanceUntil(() -> page.getSupportFragmentManager().findFragmentByTag("WpModifyDialog") != null
                && page.getSupportFragmentManager().findFragmentByTag("WpModifyDialog").getView() != null);
        RuralStation.tap(page.getSupportFragmentManager().findFragmentByTag("WpModifyDialog").getView().findViewById(R.id.tv_normal_confirm));
        RuralStation.tap(edit[0].getView().findViewById(R.id.btn_submit));
        RuralStation.advanceUntil(() -> "ZTO".equals(order.get("shipping_code").getAsString()));
        assertEquals("ZTO", order.get("shipping_code").getAsString());
        assertEquals("ZT Express", order.get("shipping_name").getAsString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: the camera panel's torch is tapped where it shows
    public void distributionInTorchTakesAFinger() throws Exception {
        RuralStation.homeOperateEntry(server, "2", "分拨入库", "rural_allocate_inbounds", "distribution.png");
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 1, 10000);
        ShadowChoreographer.setPaused(true);
        RuralStation.tap(entries.getChildAt(1));
        RuralDistributionInActivity page = RuralStation.next(home, RuralDistributionInActivity.class);
        // 分拨出库's sheet, not attached here, lies over nothing: a finger on the torch turns its art on
        View window = page.getWindow().getDecorView();
        RuralStation.advanceUntil(window::isAttachedToWindow); // its first frame, with the clock paused
        ImageView torch = page.findViewById(R.id.lightView);
        fingerTap(window, torch);
        // the click is taken with the next frame (the clock paused)
        RuralStation.advanceUntil(() -> ((GradientDrawable) torch.getDrawable()).getColor().getDefaultColor() == 0xFFFFCC00);
        assertEquals("the torch's art after a finger on it", 0xFFFFCC00,
                ((GradientDrawable) torch.getDrawable()).getColor().getDefaultColor());
    }

    /** A window measured and laid out as a phone's (1080 x 2339 px, 411 x 891 dp at 420 dpi). */
    private static void layOutAsPhone(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
    }

    /** The button is at least 40 x 40 dp, inside the laid-out window. */
    private static void assertFingerRoom(View window, View button) {
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int finger = Math.round(40 * button.getResources().getDisplayMetrics().density);
        String name = button.getResources().getResourceEntryName(button.getId());
        assertTrue(name + " is " + button.getWidth() + " x " + button.getHeight() + " px",
                button.getWidth() >= finger && button.getHeight() >= finger);
        assertTrue(name + " lies inside the window", at[0] >= 0 && at[1] >= 0
                && at[0] + button.getWidth() <= window.getWidth() && at[1] + button.getHeight() <= window.getHeight());
    }

    /** A finger's tap on the middle of the view where the window, laid out as a phone's, shows it. */
    private static void fingerTap(View window, View target) throws InterruptedException {
        layOutAsPhone(window);
        ApiBackend.await(() -> false, 600); // past the app's 500 ms double-tap guard, as RuralStation.tap
        StationHome.fingerTap(window, target);
    }

    /** A list in a dialog whose window is not drawn while the frames are paused, laid out as a frame would. */
    private static void laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
    }
}
