package com.valdanor.station.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.StartActivity;
import com.valdanor.station.common.LogoutHelper;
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
 * The home screen: after a town station signs in, the launcher (StartActivity) routes to the main
 * screen, which shows its bottom tabs (home, parcels, mine) and opens on the home tab's page,
 * which asks the server for the station's config.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7101", "13800000101", "s3cret", "Town Station", "ST101");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void signedInTownStationStartsOnTheHomeTab() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000101");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        assertTrue(LogoutHelper.isLoggedIn());

        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        assertNotNull("the launcher goes on to the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        for (int tab : new int[]{R.id.layout_home_tab, R.id.layout_package_tab, R.id.layout_person_tab}) {
            View view = main.findViewById(tab);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertTrue("the home tab's page is shown", home instanceof HomeFragment && home.isVisible());

        // once the start is idle, the home page asks for the station's config (none stored: no waybill rules)
        assertTrue("the config query is answered", ApiBackend.awaitLog("no decrypt data", 30000));
        assertTrue(server.requests().contains("POST /api/orion/op/config/query"));
    }
}
