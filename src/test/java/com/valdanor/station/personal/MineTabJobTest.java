package com.valdanor.station.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

/**
 * The mine tab: after a sign-in, the main screen's "我的" tab shows the station's info from the
 * server (name, masked mobile, station code, wallet balance) above its entries; tapping settings
 * opens the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTabJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        JsonObject account = ApiBackend.stationAccount(server, "7201", "13500006666", "s3cret", "Mine Station", "ST201");
        account.addProperty("balance", "12.50");
        JsonObject personal = new JsonObject();
        personal.addProperty("my_wallet_url", "https://station.example/wallet");
        personal.addProperty("courier_url", "https://station.example/courier");
        account.add("personal", personal);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void showsStationInfoAndOpensSettings() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13500006666");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Thread.sleep(600); // the tabs ignore a tap within 500 ms of any earlier one (ClickThrottle)
        main.findViewById(R.id.layout_person_tab).performClick();
        ShadowLooper.idleMainLooper();
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("PersonalFragment");
        assertTrue(mine instanceof PersonalFragment);
        View page = mine.getView();
        ApiBackend.await(() -> page.findViewById(R.id.tv_name) != null
                && "Mine Station".contentEquals(((TextView) page.findViewById(R.id.tv_name)).getText()), 10000);

        assertEquals("135****6666", ((TextView) page.findViewById(R.id.tv_mobile)).getText().toString());
        assertEquals("站点编码：ST201", ((TextView) page.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("余额12.50元", ((TextView) page.findViewById(R.id.tv_wallet_amount)).getText().toString());
        View settings = page.findViewById(R.id.settings);
        assertTrue("the entries are laid out", settings.isShown() && settings.getHeight() > 0);

        Shadows.shadowOf(main).clearNextStartedActivities();
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        settings.performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void ratesTheCallToTheAccountManager() throws InterruptedException {
        JsonObject bd = new JsonObject();
        bd.addProperty("name", "王经理");
        bd.addProperty("virtual_phone", "13900002222");
        server.table("station_bd").put("ST201", bd);
        String[][] options = {{"1", "已解决"}, {"2", "未解决"}, {"3", "未接通"}};
        for (String[] o : options) {
            JsonObject option = new JsonObject();
            option.addProperty("code", Integer.parseInt(o[0]));
            option.addProperty("content", o[1]);
            server.table("bd_evaluation_options").put(o[0], option);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13500006666");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        Thread.sleep(600); // the tabs ignore a tap within 500 ms of any earlier one (ClickThrottle)
        main.findViewById(R.id.layout_person_tab).performClick();
        ShadowLooper.idleMainLooper();
        View page = main.getSupportFragmentManager().findFragmentByTag("PersonalFragment").getView();
        ApiBackend.await(() -> "Mine Station".contentEquals(((TextView) page.findViewById(R.id.tv_name)).getText()), 10000);

        // 联系客户经理: the manager's number is offered, and dialing it leaves the app for the dialer
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        page.findViewById(R.id.contact_bd).performClick();
        // the dialog comes with the answer to the tap's request
        assertTrue("the tap's request was not answered", ApiBackend.awaitLog("url: " + server.baseUrl() + "/api/orion/ac/station/bd/get", 30000));
        ShadowLooper.idleMainLooper();
        assertNotNull("no ContactBdDialog after the answer", dialog(main, R.id.contact_bd_btn));
        Thread.sleep(600);
        dialog(main, R.id.contact_bd_btn).findViewById(R.id.contact_bd_btn).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause().stop();
        // back from the call: the mine tab asks how it went
        controller.restart().start().resume();
        ApiBackend.await(() -> dialog(main, R.id.bd_options_list) != null
                && ((RecyclerView) dialog(main, R.id.bd_options_list).findViewById(R.id.bd_options_list)).getChildCount() == 3, 10000);
        View rating = dialog(main, R.id.bd_options_list);
        // laid out in a phone's window (411 x 891 dp), its close and 确定 have a finger's room
        float dp = main.getResources().getDisplayMetrics().density;
        View window = rating.getRootView();
        window.measure(View.MeasureSpec.makeMeasureSpec(Math.round(411 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(891 * dp), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        for (int id : new int[]{R.id.close_button, R.id.bd_button_confirm}) {
            View button = window.findViewById(id);
            assertTrue(button.getWidth() / dp + " x " + button.getHeight() / dp + " dp", button.getWidth() >= 40 * dp && button.getHeight() >= 40 * dp);
        }
        Thread.sleep(600);
        ((RecyclerView) rating.findViewById(R.id.bd_options_list)).getChildAt(0).performClick();
        Thread.sleep(600);
        rating.findViewById(R.id.bd_button_confirm).performClick();
        ApiBackend.await(() -> server.table("bd_evaluations").containsKey("ST201"), 10000);

        assertEquals(1, server.table("bd_evaluations").get("ST201").get("evaluation_result").getAsInt());
        assertEquals("7201", server.table("bd_evaluations").get("ST201").get("uid").getAsString());
    }

    /** The view of the dialog showing on the page that holds the id, or null. */
    private static View dialog(MainActivity main, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded() && f.getView() != null && f.getView().findViewById(id) != null) {
                return f.getView();
            }
        }
        return null;
    }
}
