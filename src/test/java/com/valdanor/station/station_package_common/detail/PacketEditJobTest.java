package com.valdanor.station.station_package_common.detail;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;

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
import java.util.concurrent.TimeUnit;

/**
 * Editing a parcel (route package_edit, opened as the parcel's detail page opens it): a new mobile
 * and another carrier from the station's list are saved on the parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketEditJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        // signed out as the station would, so that the next job signs in again from the start
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "PacketEditJobTest", "job done");
        station.stop();
    }

    private void carrier(String code, String name) {
        JsonObject c = new JsonObject();
        c.addProperty("wp_code", code);
        c.addProperty("wp_name", name);
        station.server.table("carriers").put(code, c);
    }

    private static <T extends Fragment> T shown(Activity page, Class<T> type) {
        for (Fragment f : ((android.support.v4.app.FragmentActivity) page).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** A person's taps are seconds apart: the process-wide click throttle is cleared first. */
    private static void tap(View view) throws InterruptedException {
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastActionTime", 0L);
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void newMobileAndCarrierAreSaved() throws Exception {
        carrier("YT", "Express");
        carrier("ZT", "Zoom");
        JsonObject p = new JsonObject();
        p.addProperty("package_id", "P-1");
        p.addProperty("waybill_code", "YT5000001");
        p.addProperty("mobile", "13900001234");
        p.addProperty("wp_code", "YT");
        p.addProperty("wp_name", "Express");
        p.addProperty("status", "in");
        station.server.table("packages").put("P-1", p);
        MainActivity main = station.home();

        Bundle bundle = new Bundle();
        bundle.putString("package_id", "P-1");
        bundle.putString("wp_code", "YT");
        bundle.putString("wall_code", "YT5000001");
        bundle.putString("wp_name", "Express");
        bundle.putString("user_mobile", "13900001234");
        bundle.putBoolean("show_remark", false);
        Router.build("package_edit").with(bundle).requestCode(10001).go(main);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PacketEditActivity.class.getName(), open.getComponent().getClassName());
        PacketEditActivity page = Robolectric.buildActivity(PacketEditActivity.class, open).setup().get();
        assertEquals("YT5000001", ((TextView) page.findViewById(R.id.tv_waybill_code)).getText().toString());

        ((EditTextWithDelete) page.findViewById(R.id.moblie_input)).setText("13700009999");
        tap(page.findViewById(R.id.rl_site));
        WpListDialog[] list = new WpListDialog[1];
        advanceUntil(() -> (list[0] = shown(page, WpListDialog.class)) != null);
        RecyclerView rows = list[0].getView().findViewById(R.id.wp_recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 1920);
        tap(rows.getLayoutManager().findViewByPosition(1));
        tap(shown(page, StandardNormalDialog.class).getView().findViewById(R.id.tv_normal_confirm));
        assertEquals("Zoom", ((TextView) page.findViewById(R.id.tv_wp_name)).getText().toString());

        tap(page.findViewById(R.id.tv_save));
        advanceUntil(page::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("13700009999", p.get("mobile").getAsString());
        assertEquals("ZT", p.get("wp_code").getAsString());
        assertEquals("Zoom", p.get("wp_name").getAsString());
    }

    @Test
    public void aRuralStationFindsTheAddresseeByTheMobilesLastFour() throws Exception {
        JsonObject setting = new JsonObject();
        setting.addProperty("support_customer_search_in_edit", true);
        station.server.table("rural_station_settings").put("RS301", setting);
        RuralStation.order(station.server, "SO1", "IN_CABINET", "YT7001").addProperty("receiver_mobile", "13900004321");
        station.server.table("rural_orders").get("SO1").addProperty("receiver_name", "Wang Wu");
        RuralStation.signIn(station.server);
        MainActivity home = RuralStation.openHome();
        advanceUntil(() -> RuralBaseSettingManager.getInstance().isSupportCustomerSearchInEdit());

        // as the order's 修改 button opens it (RuralPageButtonHandler, from package/modify/detail)
        Bundle bundle = new Bundle();
        bundle.putString("site_order_sn", "SO1");
        bundle.putString("wp_code", "YTO");
        bundle.putString("wall_code", "YT7001");
        bundle.putString("wp_name", "YT Express");
        bundle.putBoolean("show_remark", true);
        Router.build("package_edit").with(bundle).requestCode(10001).go(home);
        PacketEditActivity page = RuralStation.next(home, PacketEditActivity.class);
        ((EditTextWithDelete) page.findViewById(R.id.moblie_input)).setText("4321");
        PopupWindow[] shown = new PopupWindow[1];
        advanceUntil(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && shown[0].isShowing());
        RecyclerView rows = shown[0].getContentView().findViewById(R.id.recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 1920);
        assertEquals(1, rows.getAdapter().getItemCount());
        tap(rows.getLayoutManager().findViewByPosition(0));
        assertEquals("13900004321", ((EditTextWithDelete) page.findViewById(R.id.moblie_input)).getCurrentText());
        assertEquals("Wang Wu", ((EditTextWithDelete) page.findViewById(R.id.name_input)).getCurrentText());
    }
}
