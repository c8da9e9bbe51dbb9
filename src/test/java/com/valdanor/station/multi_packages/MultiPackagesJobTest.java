package com.valdanor.station.multi_packages;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.station_packet.ParcelsTabJobTest.rowWaybills;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.multi_packages.entity.MultiPackagesItem;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.station_search.SearchActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import me.drakeet.multitype.MultiTypeAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The addressees with several parcels (route "station_multi_packages"): the screen opens on the
 * addressees holding more than one parcel in the station, each with its parcel count.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPackagesJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        parcel("YT5000001", "13800001234");
        parcel("YT5000002", "13800001234");
        parcel("YT5000003", "13900005678");
    }

    @After
    public void tearDown() {
        // the next test starts signed out (the rural test's session outlives it)
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "MultiPackagesJobTest", "test done");
        ApiBackend.stop(server);
    }

    private void parcel(String waybill, String mobile) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", waybill);
        p.addProperty("waybill_code", waybill);
        p.addProperty("mobile", mobile);
        p.addProperty("status", "in");
        server.table("packages").put(waybill, p);
    }

    @Test
    public void opensOnTheAddresseesWithSeveralParcels() throws Exception {
        server.table("packages").get("YT5000002").addProperty("light_sn", "LS5001");
        // a town station signed in (the business type a rural test in the same run left is replaced)
        ApiBackend.stationAccount(server, "7501", "13800000501", "s3cret", "Town Station", "ST501");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000501");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        MultiPackagesActivity activity = Robolectric.buildActivity(MultiPackagesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        MultiTypeAdapter adapter = (MultiTypeAdapter) list.getAdapter();

        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (Object item : adapter.getItems()) {
                if (item instanceof MultiPackagesItem) {
                    shown.add(((MultiPackagesItem) item).mobile + " x" + ((MultiPackagesItem) item).packageCount);
                }
            }
        }
        assertEquals("[138****1234 x2]", shown.toString());

        // the row's masked mobile: its eye shows it in plain text (reverse); its light button
        // lights all of the addressee's parcels on strips
        MultiPackagesItem row = (MultiPackagesItem) adapter.getItems().get(1);
        android.widget.TextView mobile = rowView(list).findViewById(R.id.tv_sender_mobile);
        assertEquals("138****1234", mobile.getText().toString());
        Thread.sleep(600);
        rowView(list).findViewById(R.id.iv_eyes).performClick();
        advanceUntil(() -> row.showSensitiveData);
        assertEquals("13800001234", row.mobileOpen);
        assertEquals("13800001234", mobile.getText().toString());
        JsonObject lit = server.table("packages").get("YT5000002");
        Thread.sleep(600);
        rowButton(list, "亮灯").performClick();
        advanceUntil(() -> lit.has("flashing"));
        assertTrue(lit.get("flashing").getAsBoolean());

        // 查看包裹 opens the search page on the addressee's parcels (query/packageid)
        Thread.sleep(600);
        rowButton(list, "查看包裹").performClick();
        android.content.Intent[] next = new android.content.Intent[1];
        advanceUntil(() -> (next[0] = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && SearchActivity.class.getName().equals(next[0].getComponent().getClassName()));
        assertEquals(row.id, next[0].getStringExtra("search_key"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next[0]).setup().get();
        RecyclerView found = search.findViewById(R.id.lv_package_search);
        advanceUntil(() -> rowWaybills(found).size() == 2);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("YT5000001", "YT5000002")), new java.util.HashSet<>(rowWaybills(found)));
    }

    /**
     * A rural station reaches the page from its home's operate entry: its addressees come from its
     * orders in the cabinet; the light button lights the addressee's orders on light strips, and a
     * second tap while they flash turns them off.
     */
    @Test
    public void ruralStationLightsAnAddresseesOrdersAndTurnsThemOff() throws Exception {
        RuralStation.signIn(server);
        JsonObject setting = new JsonObject();
        setting.addProperty("batch_flash_turn_off_gray", true);
        server.table("rural_station_settings").put("RS301", setting);
        JsonObject light = new JsonObject();
        light.addProperty("content", "A架1层");
        server.table("rural_lights").put("L1", light);
        JsonObject first = RuralStation.order(server, "SO1", "IN_CABINET", "YT9100001");
        first.addProperty("receiver_mobile", "13900005678");
        first.addProperty("pick_code", "1-1-1");
        first.addProperty("light_sn", "L1");
        RuralStation.order(server, "SO2", "IN_CABINET", "YT9100002").addProperty("receiver_mobile", "13900005678");
        RuralStation.homeOperateEntry(server, "多包裹用户", "station_multi_packages", "multi.png");
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        // the home asks for the station's settings (the light's turn-off among them)
        RuralStation.advanceUntil(() -> entries.getChildCount() > 0 && RuralBaseSettingManager.getInstance().isBatchFlashTurnOffGray());
        ShadowChoreographer.setPaused(true);
        RuralStation.tap(entries.getChildAt(0));
        MultiPackagesActivity page = RuralStation.next(home, MultiPackagesActivity.class);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        MultiTypeAdapter adapter = (MultiTypeAdapter) list.getAdapter();
        RuralStation.advanceUntil(() -> adapter.getItems().size() == 2);
        MultiPackagesItem row = (MultiPackagesItem) adapter.getItems().get(1);
        assertEquals(2, row.packageCount);

        Thread.sleep(600);
        rowButton(list, "亮灯").performClick();
        RuralStation.advanceUntil(() -> first.has("light_status"));
        assertEquals("FLASH", first.get("light_status").getAsString());
        // flashing, the button counts down; tapped again, it turns the lights off
        RuralStation.advanceUntil(() -> page.getSupportFragmentManager().findFragmentByTag("LightFlashDialog") != null);
        android.support.v4.app.DialogFragment notice = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("LightFlashDialog");
        // laid out in a phone's window (411 x 891 dp), its close and title (both close it) have a finger's room
        float dp = page.getResources().getDisplayMetrics().density;
        View window = notice.getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(Math.round(411 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(891 * dp), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        for (int id : new int[]{R.id.iv_close, R.id.tv_title}) {
            View button = window.findViewById(id);
            assertTrue(button.getWidth() / dp + " x " + button.getHeight() / dp + " dp", button.getWidth() >= 40 * dp && button.getHeight() >= 40 * dp);
        }
        notice.dismissAllowingStateLoss();
        Thread.sleep(600);
        rowButton(list, "关灯").performClick();
        RuralStation.advanceUntil(() -> "OFF".equals(first.get("light_status").getAsString()));
        assertEquals("OFF", first.get("light_status").getAsString());
    }

    /** The list's first addressee row, laid out. */
    private static View rowView(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(1);
    }

    /** The button of the first addressee row whose text starts with the title. */
    private static View rowButton(RecyclerView list, String title) {
        ArrayList<View> found = new ArrayList<>();
        rowView(list).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(title, 1, found.size());
        return found.get(0);
    }
}
