package com.valdanor.station.push_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.batch.PushRepoBatchActivity;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Batch scan-in (route batch_in_stock, opened from its tile on the home screen): a parcel scanned into the
 * batch before waits in its list; a second one typed in and the slider dragged by a finger to its end join the
 * batch, and the batch goes into the station: both parcels are in, with their pickup codes, and
 * the batch's list is empty. The slider's hint arrow never stops, so the looper's clock is moved
 * on step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchScanInJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        JsonObject waiting = new JsonObject();
        waiting.addProperty("package_id", 1L);
        waiting.addProperty("waybill_code", "YT6000001");
        waiting.addProperty("mobile", "13900001234");
        waiting.addProperty("customer_name", "Li Lei");
        waiting.addProperty("shelf_number", "A1");
        waiting.addProperty("pickup_code", "A1-0001");
        waiting.addProperty("wp_name", "Express");
        station.server.table("candidates").put("1", waiting);
        // the station's home screen offers batch scan-in among its menu tiles
        station.addHomeMenuTile("批量入库", 1, "batch_in_stock");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void slidingPutsTheBatchIn() throws Exception {
        MainActivity main = station.home();
        StationHome.homeMenuTile(main, "批量入库").performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PushRepoBatchActivity.class.getName(), open.getComponent().getClassName());
        // frames come only as the test moves the clock on; left to itself, the choreographer moves
        // it a frame at a time, and the hint's restarts would keep the looper busy for ever
        ShadowChoreographer.setPaused(true);
        PushRepoBatchActivity page = Robolectric.buildActivity(PushRepoBatchActivity.class, open).setup().get();
        advanceUntil(() -> station.calls("/api/orion/op/candidate/package/page") > 0 && page.getWindow().getDecorView().isAttachedToWindow());
        // laid out in a phone's window, the toggle's 送货上门 half has room for a finger
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        View sendHome = page.findViewById(R.id.rl_hand_toggle);
        assertTrue(sendHome.getWidth() + "x" + sendHome.getHeight(), sendHome.getWidth() > 0 && sendHome.getHeight() > 0);
        // 重扫 by a finger clears the form (it is not under 选择快递公司, which would open the carrier list)
        EditTextWithDelete waybill = page.findViewById(R.id.et_waybill);
        waybill.setText("YT6000009");
        StationHome.fingerTap(window, page.findViewById(R.id.view_scan_line));
        advanceUntil(() -> waybill.getCurrentText().isEmpty());
        assertEquals("the waybill after 重扫", "", waybill.getCurrentText());

        long assigned = station.calls("/api/orion/op/pickup/v2");
        ((StationKeyboardEditText) page.findViewById(R.id.et_pickup_code)).setText("A1");
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText("YT6000002");
        ((TextView) page.findViewById(R.id.tv_wp_name)).setText("Express");
        ((EditTextWithDelete) page.findViewById(R.id.et_phone)).setText("13700005678");
        advanceUntil(() -> station.calls("/api/orion/op/pickup/v2") > assigned);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the waybill typed, 送货上门 keeps its room
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        assertTrue(sendHome.getWidth() + "x" + sendHome.getHeight(), sendHome.getWidth() > 0 && sendHome.getHeight() > 0);
        // and the typed waybill is seen: its box is as wide as the form
        assertTrue("the waybill's box " + waybill.getEditText().getWidth() + " px wide", waybill.getEditText().getWidth() > 0);

        // a finger puts down on the slider's thumb at its left and drags it to the bar's right end
        SeekBar slider = page.findViewById(R.id.sb_seek);
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        float x = at[0] + slider.getPaddingLeft() - slider.getThumbOffset() + slider.getThumb().getBounds().centerX();
        float y = at[1] + slider.getHeight() / 2f;
        float end = at[0] + slider.getWidth() - 1;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + (end - x) * i / 10, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, end, y, 0));
        assertEquals("the slider " + slider.getWidth() + "x" + slider.getHeight() + " at " + at[0] + "," + at[1], slider.getMax(), slider.getProgress());
        advanceUntil(() -> station.calls("/api/orion/op/candidate/package/batch/in") > 0 && station.parcel("YT6000002") != null
                && station.server.table("candidates").isEmpty());
        assertEquals("in", station.parcel("YT6000001").get("status").getAsString());
        assertEquals("in", station.parcel("YT6000002").get("status").getAsString());
        assertEquals("A1-0001", station.parcel("YT6000001").get("pickup_code").getAsString());
        assertTrue(station.parcel("YT6000002").get("pickup_code").getAsString().startsWith("A1-"));
        assertTrue(station.server.table("candidates").isEmpty());
    }
}
