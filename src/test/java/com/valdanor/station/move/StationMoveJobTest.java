package com.valdanor.station.move;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.EditTextWithDelete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Moving parcels (route station_move_repo, with the station's batch setting as the home entry
 * passes it): two scanned parcels go to another shelf together; a shelf the station doesn't have
 * is refused and moves none.
 */
@RunWith(RobolectricTestRunner.class)
public class StationMoveJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        // signed out as the station would, so that the next job signs in again from the start
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "StationMoveJobTest", "job done");
        ShadowLooper.idleMainLooper();
        station.stop();
    }

    private JsonObject parcelIn(String id, String waybill) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", id);
        p.addProperty("waybill_code", waybill);
        p.addProperty("mobile", "13900001234");
        p.addProperty("pickup_code", "A1-" + id);
        p.addProperty("shelf_number", "A1");
        p.addProperty("status", "in");
        station.server.table("packages").put(id, p);
        return p;
    }

    private void scan(StationMoveActivity page, String waybill, int listed) throws InterruptedException {
        EditTextWithDelete input = page.findViewById(R.id.et_waybill_code_batch);
        input.setText(waybill);
        input.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView count = page.findViewById(R.id.tv_scanned_count);
        advanceUntil(() -> count.getText().toString().equals("已扫描数量：" + listed));
        assertEquals("已扫描数量：" + listed, count.getText().toString());
    }

    private void moveTo(StationMoveActivity page, String shelf) throws InterruptedException {
        long asked = station.calls("/api/orion/op/transfer/batch");
        ((EditTextWithDelete) page.findViewById(R.id.et_shelf_number_batch)).setText(shelf);
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        page.findViewById(R.id.tv_confirm_click_batch).performClick();
        advanceUntil(() -> station.calls("/api/orion/op/transfer/batch") > asked);
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void twoParcelsMoveToAShelfAndAnUnknownShelfIsRefused() throws Exception {
        JsonObject first = parcelIn("P-1", "YT6000001");
        JsonObject second = parcelIn("P-2", "YT6000002");
        JsonObject shelf = new JsonObject();
        shelf.addProperty("shelf_number", "B2");
        station.server.table("shelves").put("B2", shelf);
        MainActivity main = station.home();

        Bundle extra = new Bundle();
        extra.putInt("moveSetting", 0);
        extra.putInt("maxSizeBatch", 20);
        extra.putBoolean("allowBatch", true);
        extra.putBoolean("sequenceRule", true);
        Router.build("station_move_repo").with(extra).go(main);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StationMoveActivity.class.getName(), open.getComponent().getClassName());
        StationMoveActivity page = Robolectric.buildActivity(StationMoveActivity.class, open).setup().get();

        // laid out in a phone's window, the camera keeps its 240 dp and the batch form shows below it
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        float dp = page.getResources().getDisplayMetrics().density;
        assertEquals(240 * dp, page.findViewById(R.id.cp_preview).getHeight(), 1);
        for (int id : new int[]{R.id.et_shelf_number_batch, R.id.et_waybill_code_batch, R.id.tv_confirm_click_batch}) {
            View field = page.findViewById(id);
            int[] at = new int[2];
            field.getLocationInWindow(at);
            assertTrue(page.getResources().getResourceEntryName(id) + " at " + at[1] + ", " + field.getHeight() + " high",
                    field.isShown() && field.getHeight() > 0 && at[1] + field.getHeight() <= 2339);
        }

        scan(page, "YT6000001", 1);
        scan(page, "YT6000002", 2);

        moveTo(page, "Z9");
        TextView count = page.findViewById(R.id.tv_scanned_count);
        assertEquals("已扫描数量：2", count.getText().toString());
        assertEquals("A1", first.get("shelf_number").getAsString());
        assertEquals("A1", second.get("shelf_number").getAsString());

        moveTo(page, "B2");
        advanceUntil(() -> count.getText().toString().equals("已扫描数量：0"));
        assertEquals("已扫描数量：0", count.getText().toString());
        assertEquals("B2", first.get("shelf_number").getAsString());
        assertEquals("B2", second.get("shelf_number").getAsString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void scannersEnterKeyLooksTheWaybillUp() throws Exception {
        parcelIn("P-1", "YT6000001");
        MainActivity main = station.home();
        Bundle extra = new Bundle();
        extra.putInt("moveSetting", 0);
        extra.putInt("maxSizeBatch", 20);
        extra.putBoolean("allowBatch", true);
        Router.build("station_move_repo").with(extra).go(main);
        ShadowLooper.idleMainLooper();
        StationMoveActivity page = Robolectric.buildActivity(StationMoveActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // a hardware scanner types the waybill and ends it with its enter key
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill_code_batch)).setText("YT6000001");
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView count = page.findViewById(R.id.tv_scanned_count);
        advanceUntil(() -> count.getText().toString().equals("已扫描数量：1"));
        assertEquals("已扫描数量：1", count.getText().toString());
    }
}
