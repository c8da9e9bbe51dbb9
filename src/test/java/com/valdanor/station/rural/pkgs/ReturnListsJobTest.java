package com.valdanor.station.rural.pkgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The rural home's return lists, opened by their routes: the delay-return list
 * (rural_track_delay) shows the orders whose tracking upload is delayed, and the abnormal-return
 * list (abnormal_package_page) opens on the orders whose return push failed, with their count.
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
    public void delayReturnListShowsTheDelayedOrders() throws Exception {
        Router.build("rural_track_delay").go(home);
        DelayReturnActivity page = RuralStation.next(home, DelayReturnActivity.class);

        assertEquals("[YT5000001]", rows(page.findViewById(R.id.rv_delay_packages)).toString());
    }

    @Test
    public void abnormalListShowsTheFailedReturns() throws Exception {
        Router.build("abnormal_package_page").go(home);
        AbnormalPackageActivity page = RuralStation.next(home, AbnormalPackageActivity.class);

        assertEquals("[YT5000003]", rows(page.findViewById(R.id.recycler_view)).toString());
        AbnormalPackageItem failed = (AbnormalPackageItem) ((LoadMoreAdapter) ((RecyclerView) page.findViewById(R.id.recycler_view))
                .getAdapter()).getItems().get(0);
        assertEquals("carrier refused", failed.failReason);
        assertTrue(((TextView) page.findViewById(R.id.return_failed)).getText().toString().contains("1"));
    }

    /** Whether the list's adapter holds no row (only its footer, if any). */
    private static boolean noRows(RecyclerView list) {
        for (Object item : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
            try {
                if (item.getClass().getField("trackingNumber").get(item) != null) {
                    return false;
                }
            } catch (ReflectiveOperationException notARow) {
                // the footer
            }
        }
        return true;
    }

    @Test
    public void delayedOrderReturnedNowLeavesTheList() throws Exception {
        server.table("rural_orders").get("SO1").addProperty("unique_id", "TD1");
        Router.build("rural_track_delay").go(home);
        DelayReturnActivity page = RuralStation.next(home, DelayReturnActivity.class);
        RecyclerView list = page.findViewById(R.id.rv_delay_packages);
        assertEquals("[YT5000001]", rows(list).toString());

        RuralStation.tap(page.findViewById(R.id.tv_select_all));
        RuralStation.tap(page.findViewById(R.id.tv_immediate));
        RuralStation.advanceUntil(() -> noRows(list));
        assertTrue(noRows(list));
    }

    @Test
    public void failedReturnRetriedLeavesTheList() throws Exception {
        server.table("rural_orders").get("SO3").addProperty("detail_id", "RF3");
        Router.build("abnormal_package_page").go(home);
        AbnormalPackageActivity page = RuralStation.next(home, AbnormalPackageActivity.class);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        assertEquals("[YT5000003]", rows(list).toString());

        RuralStation.tap(page.findViewById(R.id.cb_select_all));
        RuralStation.tap(page.findViewById(R.id.btn_all_retry));
        // the list asked again is empty: its empty view shows
        View empty = page.findViewById(R.id.empty_view);
        RuralStation.advanceUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
