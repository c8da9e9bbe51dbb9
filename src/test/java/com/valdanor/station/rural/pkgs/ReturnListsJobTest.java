package com.valdanor.station.rural.pkgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.Filter.view.FilterPopupWindow;
import com.valdanor.station.rural.pkgs.abnormal.AbnormalPackageActivity;
import com.valdanor.station.rural.pkgs.abnormal.entity.AbnormalPackageItem;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rural home's return lists, opened by their routes: the delay-return list
 * (rural_track_delay) shows the orders whose tracking upload is delayed, and the abnormal-return
 * list (abnormal_package_page) opens on the orders whose return push failed, with their count.
 * The delayed ones chosen are returned at once; the failed ones chosen are pushed again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnListsJobTest {

    private StationServer server;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT5000001").addProperty("track_delay", true);
        RuralStation.order(server, "SO2", "IN_CABINET", "YT5000002");
        RuralStation.order(server, "SO3", "RETURN", "YT5000003").addProperty("push_status", 30);
        RuralStation.order(server, "SO4", "RETURN", "YT5000004").addProperty("push_status", 10);
        server.table("rural_orders").get("SO3").addProperty("fail_reason", "carrier refused");
        home = RuralStation.openHome();
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    /** The tracking numbers of the rows the list's adapter holds, once it holds some. */
    private static List<String> rows(RecyclerView list) throws Exception {
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        ApiBackend.await(() -> {
            shown.clear();
            for (Object item : adapter.getItems()) {
                try {
                    Object number = item.getClass().getField("trackingNumber").get(item);
                    if (number != null) {
                        shown.add((String) number);
                    }
                } catch (ReflectiveOperationException notARow) {
                    // the footer
                }
            }
            return !shown.isEmpty();
        }, 10000);
        return shown;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void delayReturnListShowsTheDelayedOrders() throws Exception {
        Router.build("rural_track_delay").go(home);
        DelayReturnActivity page = RuralStation.next(home, DelayReturnActivity.class);

        assertEquals("[YT5000001]", rows(page.findViewById(R.id.rv_delay_packages)).toString());
        // in a phone's window, once the carriers are in, the carrier tab (快递公司) opens their list by finger
        assertTrue("the carriers are in", ApiBackend.awaitLog("fetch filter data success", 10000));
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        // a row's 操作时间 reads as a date and time; the stored order keeps its number
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(server.table("rural_orders").get("SO1").get("action_time").getAsLong())),
                ((TextView) ((RecyclerView) page.findViewById(R.id.rv_delay_packages)).getChildAt(0).findViewById(R.id.tv_start_time)).getText().toString());
        Thread.sleep(600);
        StationHome.fingerTap(window, page.findViewById(R.id.fit_company_name));
        PopupWindow carriers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the carrier tab's list after a finger's tap", carriers instanceof FilterPopupWindow && carriers.isShowing());
    }

    @Test
    public void delayedOrdersChosenAreReturnedAtOnce() throws Exception {
        Router.build("rural_track_delay").go(home);
        DelayReturnActivity page = RuralStation.next(home, DelayReturnActivity.class);
        rows(page.findViewById(R.id.rv_delay_packages));
        // laid out as a phone lays the page out (1080 x 1920), 全选 has room for a finger
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        assertTrue(page.findViewById(R.id.tv_select_all).getWidth() > 0 && page.findViewById(R.id.tv_select_all).getHeight() > 0);
        RuralStation.tap(page.findViewById(R.id.tv_select_all));
        RuralStation.tap(page.findViewById(R.id.tv_immediate));
        RuralStation.advanceUntil(() -> "RETURN".equals(server.table("rural_orders").get("SO1").get("column_name").getAsString()));
        assertEquals("RETURN", server.table("rural_orders").get("SO1").get("column_name").getAsString());
        assertEquals("IN_CABINET", server.table("rural_orders").get("SO2").get("column_name").getAsString());
    }

    @Test
    public void failedReturnsChosenArePushedAgain() throws Exception {
        Router.build("abnormal_package_page").go(home);
        AbnormalPackageActivity page = RuralStation.next(home, AbnormalPackageActivity.class);
        rows(page.findViewById(R.id.recycler_view));
        RuralStation.tap(page.findViewById(R.id.cb_select_all));
        RuralStation.tap(page.findViewById(R.id.btn_all_retry));
        RuralStation.advanceUntil(() -> server.table("rural_orders").get("SO3").get("push_status").getAsInt() == 10);
        assertEquals(10, server.table("rural_orders").get("SO3").get("push_status").getAsInt());
        assertTrue(!server.table("rural_orders").get("SO3").has("fail_reason"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void abnormalListShowsTheFailedReturns() throws Exception {
        server.table("rural_orders").get("SO3").addProperty("track_status", "1");
        server.table("rural_orders").get("SO3").addProperty("return_type_desc", "入库回传");
        Router.build("abnormal_package_page").go(home);
        AbnormalPackageActivity page = RuralStation.next(home, AbnormalPackageActivity.class);

        assertEquals("[YT5000003]", rows(page.findViewById(R.id.recycler_view)).toString());
        AbnormalPackageItem failed = (AbnormalPackageItem) ((LoadMoreAdapter) ((RecyclerView) page.findViewById(R.id.recycler_view))
                .getAdapter()).getItems().get(0);
        assertEquals("carrier refused", failed.failReason);
        assertTrue(((TextView) page.findViewById(R.id.return_failed)).getText().toString().contains("1"));
        // in a phone's window, once the filters are in, a finger on 操作类型 opens its list (全部, 入库回传)
        // and, on 操作类型 again, closes it with no type picked
        View window = page.getWindow().getDecorView();
        View operate = page.findViewById(R.id.filter_operate_status);
        View filterPanel = page.findViewById(R.id.ll_filter_layout);
        ApiBackend.await(operate::hasOnClickListeners, 10000);
        for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 2339);
            Thread.sleep(600);
            StationHome.fingerTap(window, operate);
            assertEquals("操作类型's list after a finger's tap", visibility, filterPanel.getVisibility());
            assertEquals("操作类型's tab after a finger's tap", "操作类型", ((TextView) operate.findViewById(R.id.tv_title)).getText().toString());
        }
    }
}
