package com.valdanor.station.push_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.PartialEditableEditText;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The village point's scan-in (route "village_in_stock", as a dynamic page opens it with the point's
 * title and v-code): the page shows the point's title, and a parcel scanned in is kept for that
 * point (the scan-in carries the v-code header): in a phone's window a waybill read by the camera is
 * stored with the mobile a finger types into its field and a finger on 确认入库. The point's title bar
 * lies above 入库's top row, and a finger on 返回 leaves the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VillageScanInJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void scansAParcelInForTheVillagePoint() throws Exception {
        // the station's earlier YT parcel (out) tells a YT waybill's carrier
        JsonObject earlier = new JsonObject();
        earlier.addProperty("package_id", "YT8100000-id");
        earlier.addProperty("waybill_code", "YT8100000");
        earlier.addProperty("mobile", "13900001111");
        earlier.addProperty("wp_code", "YT");
        earlier.addProperty("wp_name", "Express");
        earlier.addProperty("shelf_number", "C3");
        earlier.addProperty("status", "out");
        earlier.addProperty("in_time", System.currentTimeMillis() - 3600000L);
        station.server.table("packages").put("YT8100000-id", earlier);
        MainActivity main = station.home();
        Bundle params = new Bundle();
        params.putString("title", "王庄村代收点");
        params.putString("sub_title", "代入库");
        params.putString("v-code", "V0031");
        RouteNavigator.getInstance().navigateByPath(main, "village_in_stock", params);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LegoVillagePushRepoActivity.class.getName(), open.getComponent().getClassName());
        LegoVillagePushRepoActivity page = Robolectric.buildActivity(LegoVillagePushRepoActivity.class, open).setup().get();
        assertEquals("王庄村代收点", ((TextView) page.findViewById(R.id.scene_title)).getText().toString());
        assertEquals("代入库", ((TextView) page.findViewById(R.id.tv_scene_subtitle)).getText().toString());
        // on shelf C3, a waybill read by the camera gets its carrier (from the station's earlier YT
        // parcel) and its pickup code
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("C3");
        page.getResult(StationHome.read("YT8100001"));
        EditTextWithDelete waybill = page.findViewById(R.id.et_waybill);
        TextView carrier = page.findViewById(R.id.tv_select_michan_name);
        PartialEditableEditText code = page.findViewById(R.id.delete_partial_editText);
        advanceUntil(() -> "YT8100001".equals(waybill.getCurrentText()) && "Express".contentEquals(carrier.getText())
                && "C3-".contentEquals(code.getSolidPart().getText()) && code.getStationKeyboardEditText().length() > 0);
        assertEquals("Express", carrier.getText().toString());
        assertEquals("C3-0001", code.getSolidPart().getText() + "" + code.getStationKeyboardEditText().getText());

        // in a phone's window a finger types the mobile into its field and confirms by 确认入库
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        EditTextWithDelete mobile = page.findViewById(R.id.et_phone_input);
        View confirm = page.findViewById(R.id.confirm_SwipeButton);
        View[] seen = {mobile.getEditText(), confirm};
        String[] named = {"the mobile field", "确认入库"};
        for (int i = 0; i < seen.length; i++) {
            Rect at = new Rect();
            assertTrue(named[i] + " is not seen: " + seen[i].getWidth() + "x" + seen[i].getHeight() + ", shown " + seen[i].isShown(),
                    seen[i].isShown() && seen[i].getWidth() > 0 && seen[i].getHeight() > 0 && seen[i].getGlobalVisibleRect(at));
        }
        StationHome.fingerTap(window, mobile);
        assertTrue("a finger on the mobile field does not focus it", mobile.getEditText().isFocused());
        long asked = station.calls("/api/orion/op/customer/mobile");
        mobile.getEditText().onCreateInputConnection(new EditorInfo()).commitText("13900004321", 1);
        advanceUntil(() -> station.calls("/api/orion/op/customer/mobile") > asked);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("13900004321", mobile.getCurrentText());
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        StationHome.fingerTap(window, confirm);
        advanceUntil(() -> station.parcel("YT8100001") != null);
        JsonObject stored = station.parcel("YT8100001");
        assertNotNull("a finger on 确认入库 stored no parcel", stored);
        assertEquals("V0031", stored.get("v_code").getAsString());
        assertEquals("C3", stored.get("shelf_number").getAsString());
        assertEquals("13900004321", stored.get("mobile").getAsString());
        // the sheet kept its entry form; only its list (批量入库's rows) is taken off
        assertEquals(View.GONE, page.findViewById(R.id.sheet_recycler_view).getVisibility());

        // laid out in a phone's window, the title bar's words are shown and 返回, 待电联 and 打印机 lie clear of the bar
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        for (int id : new int[]{R.id.scene_title, R.id.tv_scene_subtitle}) {
            View words = page.findViewById(id);
            assertTrue(page.getResources().getResourceEntryName(id), words.isShown() && words.getWidth() > 0 && words.getHeight() > 0);
        }
        Rect bar = new Rect();
        page.findViewById(R.id.fl_page_title_push).getGlobalVisibleRect(bar);
        for (int id : new int[]{R.id.ll_back_bar, R.id.fl_communicate, R.id.rl_right_bar}) {
            Rect control = new Rect();
            assertTrue(page.getResources().getResourceEntryName(id), page.findViewById(id).getGlobalVisibleRect(control));
            assertFalse(page.getResources().getResourceEntryName(id) + " " + control + " under the title bar " + bar, Rect.intersects(bar, control));
        }
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        StationHome.fingerTap(window, page.findViewById(R.id.ll_back_bar));
        assertTrue("a finger on 返回 leaves the page", page.isFinishing());
    }
}
