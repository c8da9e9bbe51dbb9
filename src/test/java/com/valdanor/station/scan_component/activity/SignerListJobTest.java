package com.valdanor.station.scan_component.activity;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.entity.SignerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The signing ways (route signer_list_page, opened with the station's list and its version as the
 * signer dialog opens it): a new way is added at the end, then moved up; each change is the
 * station's list on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignerListJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private static View row(SignerListActivity page, int position) {
        RecyclerView list = page.findViewById(R.id.v_sign_ways);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String listed() {
        StringBuilder ways = new StringBuilder();
        for (com.google.gson.JsonElement e : station.server.table("signers").get("station").getAsJsonArray("signer_list")) {
            ways.append(e.getAsJsonObject().get("desc").getAsString()).append(',');
        }
        return ways.toString();
    }

    private void tap(View view, String expected) throws InterruptedException {
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        view.performClick();
        advanceUntil(() -> listed().equals(expected));
        assertEquals(expected, listed());
    }

    @Test
    public void aNewWayIsAddedAndMovedUp() throws Exception {
        JsonObject signers = new JsonObject();
        signers.addProperty("data_version", "1");
        JsonArray ways = new JsonArray();
        JsonObject self = new JsonObject();
        self.addProperty("desc", "本人");
        self.addProperty("can_delete", false);
        ways.add(self);
        signers.add("signer_list", ways);
        station.server.table("signers").put("station", signers);
        MainActivity main = station.home();

        ArrayList<SignerItem> list = new ArrayList<>();
        list.add(new SignerItem("本人", false));
        Bundle bundle = new Bundle();
        bundle.putString("data_version", "1");
        bundle.putSerializable("signer_list", list);
        Router.build("signer_list_page").with(bundle).requestCode(1500).go(main);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SignerListActivity.class.getName(), open.getComponent().getClassName());
        SignerListActivity page = Robolectric.buildActivity(SignerListActivity.class, open).setup().get();
        assertEquals("新增签收方式(1/15)", ((TextView) page.findViewById(R.id.tv_add_sign_way)).getText().toString());

        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        page.findViewById(R.id.tv_add_sign_way).performClick();
        ((EditText) page.findViewById(R.id.et_input)).setText("门卫");
        tap(page.findViewById(R.id.tv_confirm), "本人,门卫,");
        advanceUntil(() -> row(page, 1) != null);
        assertEquals("门卫", ((TextView) row(page, 1).findViewById(R.id.tv_sign_way)).getText().toString());

        tap(row(page, 1).findViewById(R.id.iv_move_up), "门卫,本人,");
        advanceUntil(() -> "门卫".equals(((TextView) row(page, 0).findViewById(R.id.tv_sign_way)).getText().toString()));
        assertEquals("门卫", ((TextView) row(page, 0).findViewById(R.id.tv_sign_way)).getText().toString());
    }
}
