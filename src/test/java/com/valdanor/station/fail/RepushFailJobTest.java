package com.valdanor.station.fail;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Failed arrival/sending pushes (route "arr_send_push_fail"): the screen lists them; one chosen and
 * pushed again leaves the list, the others stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RepushFailJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        failure("F1", "YT6000001");
        failure("F2", "YT6000002");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void failure(String id, String waybill) {
        JsonObject f = new JsonObject();
        f.addProperty("detail_id", id);
        f.addProperty("wp_code", "YT");
        f.addProperty("wp_name", "Express");
        f.addProperty("waybill_code", waybill);
        f.addProperty("fail_type", 1);
        f.addProperty("fail_type_desc", "arrival");
        f.addProperty("time", 1765000000000L);
        server.table("push_failures").put(id, f);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static List<String> shown(LoadMoreAdapter adapter) {
        List<String> waybills = new ArrayList<>();
        for (Object item : adapter.getItems()) {
            if (item instanceof FailItem) {
                waybills.add(((FailItem) item).waybillCode);
            }
        }
        return waybills;
    }

    @Test
    public void chosenFailureIsPushedAgainAndLeavesTheList() throws Exception {
        SendOrReplenishFail activity = Robolectric.buildActivity(SendOrReplenishFail.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        await(() -> shown(adapter).size() == 2);
        assertEquals("[YT6000001, YT6000002]", shown(adapter).toString());
        // the date tab reads the listed failures' range (no date picked yet)
        String day = new SimpleDateFormat("yy-MM-dd", Locale.CHINA).format(new Date(1765000000000L));
        assertEquals(day + "～" + day, ((TextView) activity.findViewById(R.id.dateFilterItem).findViewById(R.id.tv_title)).getText().toString());

        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(adapter.getItems().indexOf(adapter.getItems().stream()
                .filter(i -> i instanceof FailItem).findFirst().get())).itemView.performClick();
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.submitBtn).performClick();
        await(() -> shown(adapter).size() == 1);

        assertEquals("[YT6000002]", shown(adapter).toString());
        assertEquals(true, server.table("push_failures").get("F1").get("re_pushed").getAsBoolean());
    }

    @Test
    public void untickingOneOfAFullPageTickedByHandPushesOnlyTheTickedOnes() throws Exception {
        for (int i = 3; i <= 10; i++) {
            failure("F" + i, "YT" + (6000000 + i));
        }
        SendOrReplenishFail activity = Robolectric.buildActivity(SendOrReplenishFail.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        await(() -> shown(adapter).size() == 10);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        // a full page, so more may follow: every row ticked by hand, then the first unticked
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i) instanceof FailItem) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        list.findViewHolderForAdapterPosition(adapter.getItems().indexOf(adapter.getItems().stream()
                .filter(i -> i instanceof FailItem).findFirst().get())).itemView.performClick();
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.submitBtn).performClick();
        await(() -> shown(adapter).size() == 1);

        assertEquals("[YT6000001]", shown(adapter).toString());
        assertEquals(false, server.table("push_failures").get("F1").has("re_pushed"));
    }

    @Test
    public void selectAllThenTheNextPageLeavesTheNewRowsOut() throws Exception {
        for (int i = 3; i <= 11; i++) {
            failure("F" + i, "YT" + (6000000 + i));
        }
        SendOrReplenishFail activity = Robolectric.buildActivity(SendOrReplenishFail.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        await(() -> shown(adapter).size() == 10);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.selectAllLayout).performClick();
        // the next page (F9, by id) comes in unticked
        activity.onLoadMore();
        await(() -> shown(adapter).size() == 11);
        Thread.sleep(600);
        activity.findViewById(R.id.submitBtn).performClick();
        await(() -> shown(adapter).size() == 1);

        assertEquals("[YT6000009]", shown(adapter).toString());
        assertEquals(false, server.table("push_failures").get("F9").has("re_pushed"));
    }
}
