package com.valdanor.station.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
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
}
