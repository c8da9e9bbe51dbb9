package com.valdanor.station.inventory.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.R;
import com.valdanor.station.inventory.entity.UncountedPackageItem;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The inventory's "parcels not counted yet" list (route "station_inventory_packages", opened for a
 * shelf): it shows the shelf's parcels that the inventory has not counted, and only those.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagesListJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        parcel("YT4000001", "A1", false);
        parcel("YT4000002", "A1", true);
        parcel("YT4000003", "B2", false);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private void parcel(String waybill, String shelf, boolean counted) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill);
        p.addProperty("waybill_code", waybill);
        p.addProperty("shelf_number", shelf);
        p.addProperty("status", "in");
        p.addProperty("counted", counted);
        server.table("packages").put(waybill, p);
    }

    @Test
    public void showsTheShelfsUncountedParcels() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackagesListActivity.class);
        intent.putExtra("shelf_number", "A1");
        PackagesListActivity activity = Robolectric.buildActivity(PackagesListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();

        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (Object item : adapter.getItems()) {
                if (item instanceof UncountedPackageItem) {
                    shown.add(((UncountedPackageItem) item).waybillCode);
                }
            }
        }
        assertEquals("[YT4000001]", shown.toString());
    }

    @Test
    public void afterHandingTheChosenOneOutTickingAndUntickingLeavesConfirmOff() throws Exception {
        parcel("YT4000004", "A1", false);
        // the device id that the hand-out sends
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackagesListActivity.class);
        intent.putExtra("shelf_number", "A1");
        PackagesListActivity activity = Robolectric.buildActivity(PackagesListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        awaitShown(adapter, 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_check_box).performClick();
        activity.findViewById(R.id.tv_confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        StandardNormalDialog ask = (StandardNormalDialog) activity.getSupportFragmentManager().findFragmentByTag("RequestBindTelDialog");
        Thread.sleep(600);
        ask.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        awaitShown(adapter, 1);

        // the one left, ticked and unticked again: nothing is chosen, so confirm is off
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View check = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_check_box);
        Thread.sleep(600);
        check.performClick();
        Thread.sleep(600);
        check.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.findViewById(R.id.tv_confirm_button).isEnabled());
    }

    @Test
    public void aQuickSecondTapOnTheBatchConfirmRunsTheBatchOnce() {
        // the fast-click guard is process-wide; this starts like a fresh launch
        ReflectionHelpers.setStaticField(FastClickChecker.class, "lastClickTime", -500L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackagesListActivity.class);
        intent.putExtra("shelf_number", "A1");
        PackagesListActivity activity = Robolectric.buildActivity(PackagesListActivity.class, intent).setup().get();
        int[] runs = {0};
        BatchPopConfirmDialog dialog = new BatchPopConfirmDialog();
        dialog.setConfirmData(() -> runs[0]++, "确认将 2 件包裹出库吗？");
        dialog.show(activity.getSupportFragmentManager(), "BatchPopConfirmDialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View confirm = dialog.getView().findViewById(R.id.tv_dialog_confirm_button);
        confirm.performClick();
        confirm.performClick();
        assertEquals(1, runs[0]);
    }

    private static void awaitShown(LoadMoreAdapter adapter, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            int shown = 0;
            for (Object item : adapter.getItems()) {
                if (item instanceof UncountedPackageItem) {
                    shown++;
                }
            }
            if (shown == size) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not " + size + " parcels listed");
    }
}
