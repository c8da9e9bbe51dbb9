package com.valdanor.station.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.login.activity.SwitchAccountActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;

/**
 * Switching accounts: a second station signs in through "add account", then the first is chosen
 * on the switch page; its token is refreshed on the server and the app is signed in as it again
 * with the new token.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7801", "13800000801", "s3cret", "First Station", "ST801");
        ApiBackend.stationAccount(server, "7802", "13800000802", "s3cret", "Second Station", "ST802");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static void signIn(Intent intent, String mobile) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 60000);
    }

    private static SwitchAccountActivity openSwitchPage(ShadowApplication app) {
        Router.build("switch_account").go(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(SwitchAccountActivity.class, app.getNextStartedActivity()).setup().visible().get();
    }

    @Test
    public void choosingTheFirstStationRefreshesItsToken() throws InterruptedException {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        signIn(new Intent(), "13800000801");
        String firstToken = AppSession.getInstance().getUserInfo().getAccessToken();

        SwitchAccountActivity switchPage = openSwitchPage(app);
        app.clearNextStartedActivities();
        switchPage.findViewById(R.id.btn_add_account).performClick();
        signIn(app.getNextStartedActivity(), "13800000802");
        assertEquals("7802", AppSession.getInstance().getUserInfo().getUid());

        switchPage = openSwitchPage(app);
        RecyclerView accounts = switchPage.findViewById(R.id.rv_accounts_list);
        ApiBackend.await(() -> accounts.getChildCount() == 2, 60000);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        accounts.getChildAt(1).performClick();
        ApiBackend.await(() -> "7801".equals(AppSession.getInstance().getUserInfo().getUid())
                && !firstToken.equals(AppSession.getInstance().getUserInfo().getAccessToken()), 60000);

        String token = AppSession.getInstance().getUserInfo().getAccessToken();
        assertEquals("7801", AppSession.getInstance().getUserInfo().getUid());
        assertNotEquals(firstToken, token);
        assertTrue(server.table("sessions").containsKey(token));
        assertEquals("7801", server.table("sessions").get(token).get("uid").getAsString());
    }
}
