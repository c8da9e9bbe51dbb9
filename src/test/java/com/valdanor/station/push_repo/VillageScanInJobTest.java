package com.valdanor.station.push_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The village point's scan-in (route "village_in_stock", as a dynamic page opens it with the point's
 * title and v-code): the page shows the point's title, and a parcel scanned in is kept for that
 * point (the scan-in carries the v-code header).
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
    public void scansAParcelInForTheVillagePoint() throws Exception {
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
        assertEquals(View.GONE, page.findViewById(R.id.bottom_scan_layout).getVisibility());

        long assigned = station.calls("/api/orion/op/pickup/v2");
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("C3");
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText("YT8100001");
        ((TextView) page.findViewById(R.id.tv_select_michan_name)).setText("Express");
        ((EditTextWithDelete) page.findViewById(R.id.et_phone_input)).setText("13900004321");
        advanceUntil(() -> station.calls("/api/orion/op/pickup/v2") > assigned);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        advanceUntil(() -> station.parcel("YT8100001") != null);
        JsonObject stored = station.parcel("YT8100001");
        assertNotNull(stored);
        assertEquals("V0031", stored.get("v_code").getAsString());
        assertEquals("C3", stored.get("shelf_number").getAsString());
    }
}
