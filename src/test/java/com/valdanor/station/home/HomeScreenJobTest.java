package com.valdanor.station.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.StartActivity;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.home.widget.HomeCardItemView;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.msg.MsgMainActivity;
import com.valdanor.station.personal.WorkOrderManagement;
import com.valdanor.station.preload.HomePreloadManager;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.station_packet.NoticePacketManagerActivity;
import com.valdanor.station.station_search.SearchActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.widgets.slider.SliderBannerView;
import com.valdanor.station.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

/**
 * The home screen: after a town station signs in, the launcher (StartActivity) routes to the main
 * screen, which shows its bottom tabs (home, parcels, mine) and opens on the home tab's page,
 * which asks the server for the station's config. A token copied before the app opens opens the
 * page the server names for it; the search box's page shows the station's banner; the notice
 * manager's tile lists the parcels waiting for a notice and tells them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7101", "13800000101", "s3cret", "Town Station", "ST101");
        // a tile the server names for the notice manager (the parcels waiting for a notice)
        JsonObject tile = new JsonObject();
        tile.addProperty("name", "通知管理");
        tile.addProperty("icon", "");
        tile.addProperty("type", 0);
        tile.addProperty("link_url", "notification_management?status=10");
        server.table("home_menus").put("01", tile);
        // four more: the menu grid has a second row
        String[] more = {"入库", "出库", "盘点", "移库"};
        for (int i = 0; i < more.length; i++) {
            JsonObject other = new JsonObject();
            other.addProperty("name", more[i]);
            other.addProperty("icon", "");
            other.addProperty("type", 0);
            other.addProperty("link_url", "");
            server.table("home_menus").put("0" + (i + 2), other);
        }
        // the work order tile (type 2): it asks the server whether the station's work order service is open
        JsonObject orders = new JsonObject();
        orders.addProperty("name", "工单申请");
        orders.addProperty("icon", "");
        orders.addProperty("type", 2);
        orders.addProperty("link_url", "");
        server.table("home_menus").put("06", orders);
    }

    /** A parcel in the station, not told yet, with its scan-in time. */
    private JsonObject waiting(String waybill, long inTime) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill + "-id");
        p.addProperty("waybill_code", waybill);
        p.addProperty("wp_code", "YT");
        p.addProperty("mobile", "13900001234");
        p.addProperty("pickup_code", "A1-0001");
        p.addProperty("status", "in");
        p.addProperty("in_time", inTime);
        server.table("packages").put(waybill + "-id", p);
        return p;
    }

    private static List<String> waybills(MultiTypeAdapter adapter) {
        List<String> shown = new ArrayList<>();
        for (Object row : adapter.getItems()) {
            if (row instanceof SearchItemEntity) {
                shown.add(((SearchItemEntity) row).getWaybillCode());
            }
        }
        return shown;
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // the notice page's panel over its list, as a phone lays them out
    public void signedInTownStationStartsOnTheHomeTab() throws InterruptedException {
        JsonObject page = new JsonObject();
        page.addProperty("url", "station_msg_main");
        server.table("clipboard_tokens").put("m.Ab12Cd", page);
        JsonObject banner = new JsonObject();
        banner.addProperty("station_code", "ST101");
        banner.addProperty("selector", "home_pkg_search");
        banner.addProperty("banner_key", "pkg_search_goods");
        banner.addProperty("h5_image", "");
        banner.addProperty("h5_url", "station_web?url=https%3A%2F%2Fmall.example%2Fgoods%3Fid%3D7");
        server.table("banners").put("1", banner);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000101");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        assertTrue(LogoutHelper.isLoggedIn());

        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        assertNotNull("the launcher goes on to the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // a token copied before the app opens: the start reads it and opens the page it names
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "打开 m.Ab12Cd/ 查看"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        for (int tab : new int[]{R.id.layout_home_tab, R.id.layout_package_tab, R.id.layout_person_tab}) {
            View view = main.findViewById(tab);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertTrue("the home tab's page is shown", home instanceof HomeFragment && home.isVisible());

        // once the start is idle, the home page asks for the station's config (none stored: no waybill rules)
        assertTrue("the config query is answered", ApiBackend.awaitLog("no decrypt data", 30000));
        assertTrue(server.requests().contains("POST /api/orion/op/config/query"));

        List<String> opened = new ArrayList<>();
        StationHome.advanceUntil(() -> {
            for (Intent started; (started = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
                opened.add(started.getComponent().getClassName());
            }
            return opened.contains(MsgMainActivity.class.getName());
        });
        assertTrue("the copied token opened no page: " + opened, opened.contains(MsgMainActivity.class.getName()));

        // the search box opens the search page, which shows the station's banner; a tap opens its link
        Thread.sleep(600);
        SearchActivity search = StationHome.open(main, R.id.home_top_container, SearchActivity.class);
        SliderBannerView banners = search.findViewById(R.id.slider_banner);
        StationHome.advanceUntil(() -> banners.getVisibility() == View.VISIBLE && banners.viewPager.getChildCount() > 0);
        assertEquals(1, banners.adapter.getCount());
        banners.viewPager.getChildAt(0).performClick();
        // the search page also asks for the location permission (its own page): the link's page is among those started
        String link = null;
        for (Intent started; (started = Shadows.shadowOf(search).getNextStartedActivity()) != null; ) {
            link = WebActivity.class.getName().equals(started.getComponent().getClassName()) ? started.getStringExtra("url") : link;
        }
        assertEquals("https://mall.example/goods?id=7", link);

        // the notice manager's tile: its list holds the parcels waiting for a notice
        // (package/notify); all picked, the batch notice tells them (notify/batch) and they leave it
        JsonObject first = waiting("YT7100001", 1000);
        JsonObject second = waiting("YT7100002", 2000);
        waiting("YT7100003", 3000).addProperty("notify_state", "sent");
        for (String carrier : new String[]{"YT", "ZT"}) {
            JsonObject c = new JsonObject();
            c.addProperty("wp_code", carrier);
            c.addProperty("wp_name", carrier + " Express");
            server.table("carriers").put(carrier, c);
        }
        Thread.sleep(600);
        StationHome.homeMenuTile(main, "通知管理").performClick();
        ShadowLooper.idleMainLooper();
        Intent notice = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(NoticePacketManagerActivity.class.getName(), notice.getComponent().getClassName());
        NoticePacketManagerActivity notices = Robolectric.buildActivity(NoticePacketManagerActivity.class, notice).setup().get();
        MultiTypeAdapter adapter = (MultiTypeAdapter) ((RecyclerView) notices.findViewById(R.id.list_view)).getAdapter();
        StationHome.advanceUntil(() -> waybills(adapter).size() == 2);
        assertEquals(Arrays.asList("YT7100002", "YT7100001"), waybills(adapter));
        // the carrier filter's panel, open over the list in a phone's window: a finger on its empty room
        // (the padding under 重置/确定) opens no parcel hidden under it and tells none
        View window = notices.getWindow().getDecorView();
        Runnable layOut = () -> {
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
        };
        layOut.run();
        Thread.sleep(600);
        StationHome.fingerTap(window, notices.findViewById(R.id.item_filter_view));
        layOut.run();
        assertEquals(View.VISIBLE, notices.findViewById(R.id.layout_filter).getVisibility());
        // every carrier starts chosen; a finger takes the first off: its words no longer look like the chosen one's
        // (重置 chooses them all again)
        RecyclerView options = notices.findViewById(R.id.filter_content);
        StationHome.fingerTap(window, options.getChildAt(0));
        layOut.run();
        assertNotEquals("an unchosen carrier looks like a chosen one",
                ((TextView) options.getChildAt(1).findViewById(R.id.sl_filter_content_text)).getCurrentTextColor(),
                ((TextView) options.getChildAt(0).findViewById(R.id.sl_filter_content_text)).getCurrentTextColor());
        Thread.sleep(600);
        StationHome.fingerTap(window, notices.findViewById(R.id.tv_filter_reset));
        layOut.run();
        View bar = (View) notices.findViewById(R.id.tv_filter_reset).getParent();
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float x = at[0] + bar.getWidth() / 2f;
        float y = at[1] + bar.getHeight() - bar.getPaddingBottom() / 2f;
        View under = ((RecyclerView) notices.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.fl_action_container);
        under.getLocationInWindow(at);
        assertTrue("the first parcel lies under the panel's empty room", y > at[1] && y < at[1] + under.getHeight());
        long requests = server.requests().size();
        Thread.sleep(600);
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertNull("a finger on the open panel's empty room reached the list under it",
                Shadows.shadowOf(notices).getNextStartedActivity());
        assertEquals("a finger on the open panel's empty room sent " + server.requests(), requests, server.requests().size());
        Thread.sleep(600);
        notices.findViewById(R.id.layout_select).performClick();
        Thread.sleep(600);
        notices.findViewById(R.id.tv_notice).performClick();
        StationHome.advanceUntil(() -> first.has("notify_state") && second.has("notify_state") && waybills(adapter).isEmpty());
        assertEquals("sent", first.get("notify_state").getAsString());
        assertEquals("sent", second.get("notify_state").getAsString());
        assertTrue(waybills(adapter).isEmpty());

        // the work order tile opens the work order page while the station's service is open; closed
        // (its row in the stand-in's work_order_settings), the server's refusal is shown and no page opens
        Thread.sleep(600);
        View workOrders = StationHome.homeMenuTile(main, "工单申请");
        View homeWindow = main.getWindow().getDecorView();
        homeWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        homeWindow.layout(0, 0, 1080, 2339);
        long toasts = ShadowToast.shownToastCount();
        StationHome.fingerTap(homeWindow, workOrders);
        Intent[] order = new Intent[1];
        StationHome.advanceUntil(() -> (order[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null
                || ShadowToast.shownToastCount() > toasts);
        Toast said = ShadowToast.getLatestToast();
        assertNotNull("工单申请 opened no page, it said: " + (said == null ? null : ((TextView) said.getView()).getText()), order[0]);
        assertEquals(WorkOrderManagement.class.getName(), order[0].getComponent().getClassName());
        server.table("work_order_settings").get("ST101").addProperty("open", false);
        Thread.sleep(600);
        StationHome.fingerTap(homeWindow, workOrders);
        StationHome.advanceUntil(() -> main.findViewById(R.id.tv_toast_content) != null);
        assertEquals("工单服务未开通", ((TextView) main.findViewById(R.id.tv_toast_content)).getText().toString());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // the next start's menu grid, drawn from the stored answer until the network's comes (the
        // start's preload counts its tiles, HomeAdapter places a view a tile): laid out, the
        // second row stands below the first
        StationHome.advanceUntil(() -> !HomeCacheManager.getHomeDataCache().isEmpty());
        new HomePreloadManager.HomeDataPreloadRunnable().run();
        ConstraintLayout grid = new ConstraintLayout(main);
        new HomeAdapter(main, false).addPreloadMenus(main, grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        assertEquals(6, grid.getChildCount());
        assertTrue("the second row stands on the first", grid.getChildAt(4).getTop() >= grid.getChildAt(0).getBottom());
    }

    /** On a PDA the home asks for the location, and once that is answered, for the camera. */
    @Test
    public void onAPdaTheHomeAsksForTheCameraOnceTheLocationIsAnswered() throws InterruptedException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000101");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        List<String> asked = new ArrayList<>();
        AppInfo.isPda = true;
        try {
            Robolectric.buildActivity(MainActivity.class, new Intent(login, MainActivity.class)).setup();
            StationHome.advanceUntil(() -> {
                for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (started.getStringArrayExtra("permissions") != null) {
                        asked.addAll(Arrays.asList(started.getStringArrayExtra("permissions")));
                    }
                }
                return asked.contains("android.permission.CAMERA");
            });
        } finally {
            AppInfo.isPda = false;
        }
        assertTrue("asked for " + asked, asked.contains("android.permission.CAMERA"));
    }

    @Test
    public void cardItemBuiltInCodeShowsWhatItIsGiven() {
        // the cold-start layout count unset (0): built in code, the item inflates its layout
        HomeCardItemView item = new HomeCardItemView(RuntimeEnvironment.getApplication());
        item.setCardText("入库");
        item.setCardImage(R.drawable.icon_push_repo);
        assertEquals("入库", ((TextView) item.findViewById(R.id.card_text_view)).getText().toString());
        assertNotNull(((ImageView) item.findViewById(R.id.card_image_view)).getDrawable());
    }
}
