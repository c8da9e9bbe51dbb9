package com.valdanor.station.rural_scan_component.rejection;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.Dialog.RejectionListDialog;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager.ScanType;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The return scan (route rejection_pop_page): a reason is picked from the station's reasons that
 * the page opens with, a waybill read by the camera is listed, and sliding the bar returns the
 * parcel with that reason.
 */
@RunWith(RobolectricTestRunner.class)
public class RejectionPopJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JsonObject parcel = RuralStation.order(server, "SO1", "IN_CABINET", "YT9001");
        parcel.addProperty("receiver_mobile", "13900000009");
        parcel.addProperty("receiver_name", "Zhao");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT9002");
        for (String[] reason : new String[][]{{"1", "Addressee refused"}, {"2", "Damaged"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("reason", reason[1]);
            server.table("rural_return_reasons").put(reason[0], row);
        }
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
        ScanResultStore.saveScanResults(ScanType.REJECTION, null); // the listed parcels' store outlives a method in this JVM
    }

    private JsonObject order(String sn) {
        return server.table("rural_orders").get(sn);
    }

    /** The return scan opened from the home screen, with the reason at {@code index} picked from those it opens with. */
    private static RejectionPopActivity openWithReason(int index) throws Exception {
        MainActivity home = RuralStation.openHome();
        // the slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        Router.build("rejection_pop_page").go(home);
        RejectionPopActivity page = RuralStation.next(home, RejectionPopActivity.class);

        // the reasons open with the page; scanning waits until one is picked
        RejectionListDialog[] dialog = new RejectionListDialog[1];
        RuralStation.advanceUntil(() -> {
            dialog[0] = (RejectionListDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RejectionListDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null
                    && ((RecyclerView) dialog[0].getView().findViewById(R.id.br_reject_reason_recycleView)).getAdapter().getItemCount() == 2;
        });
        RecyclerView reasons = dialog[0].getView().findViewById(R.id.br_reject_reason_recycleView);
        reasons.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        reasons.layout(0, 0, 720, 1280);
        RuralStation.tap(reasons.getChildAt(index));
        RuralStation.advanceUntil(() -> !dialog[0].isAdded());
        return page;
    }

    private static RejectionPopBottomSheetAdapter listed(RejectionPopActivity page) {
        return (RejectionPopBottomSheetAdapter) ((RecyclerView) page.findViewById(R.id.rv_package_result)).getAdapter();
    }

    @Test
    public void readParcelIsReturnedWithThePickedReason() throws Exception {
        RejectionPopActivity page = openWithReason(1);
        RejectionPopBottomSheetAdapter list = listed(page);
        assertEquals("Damaged", ((TextView) page.findViewById(R.id.tv_reason)).getText().toString());

        page.getResult(read("YT9001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        assertEquals("YT9001", list.getItems().get(0).trackingNumber);

        SeekBar slider = page.findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> "RETURN".equals(order("SO1").get("column_name").getAsString()) && order("SO1").has("return_reason"));
        assertEquals("RETURN", order("SO1").get("column_name").getAsString());
        assertEquals("Damaged", order("SO1").get("return_reason").getAsString());
        assertEquals("IN_CABINET", order("SO2").get("column_name").getAsString());
    }

    @Test
    public void aParcelReturnedElsewhereStaysListedWhenTheOtherIsReturned() throws Exception {
        RejectionPopActivity page = openWithReason(0);
        RejectionPopBottomSheetAdapter list = listed(page);

        page.getResult(read("YT9001"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 1);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // past the reads' throttle
        page.getResult(read("YT9002"));
        RuralStation.advanceUntil(() -> list.getItems().size() == 2);
        assertEquals(2, list.getItems().size());
        // YT9001 is returned from another device meanwhile, so only YT9002 is accepted
        order("SO1").addProperty("column_name", "RETURN");

        SeekBar slider = page.findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        RuralStation.advanceUntil(() -> "RETURN".equals(order("SO2").get("column_name").getAsString()) && list.getItems().size() == 1);
        assertEquals("RETURN", order("SO2").get("column_name").getAsString());
        assertEquals(1, list.getItems().size());
        assertEquals("the parcel not accepted stays listed", "YT9001", list.getItems().get(0).trackingNumber);
    }
}
