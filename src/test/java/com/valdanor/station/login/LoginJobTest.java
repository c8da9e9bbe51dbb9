package com.valdanor.station.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Sign-in: the mobile and password typed on the sign-in screen go to the backend stand-in (the
 * password RSA-encrypted with the key it hands out); the token it answers is checked by loading
 * the account, and only then does the session hold it. A wrong password leaves nobody signed in;
 * the user is told why and signs in again at once.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7001", "13800000000", "s3cret", "Station One", "ST001");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private LoginActivity signIn(String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_mobile)).setText("13800000000");
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.tv_btn_login).performClick();
        return activity;
    }

    private static String toldText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    @Test
    public void wrongPasswordIsToldAndTheRightOneThenSignsIn() throws InterruptedException {
        LoginActivity activity = signIn("wrong");
        ApiBackend.await(() -> toldText() != null, 30000);

        assertEquals("账号或密码错误", toldText());
        assertFalse(activity.isFinishing());
        assertFalse(LogoutHelper.isLoggedIn());
        assertTrue(server.table("sessions").isEmpty());

        ((EditText) activity.findViewById(R.id.et_login_password)).setText("s3cret");
        activity.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(activity::isFinishing, 30000);

        assertTrue(activity.isFinishing());
        assertTrue(LogoutHelper.isLoggedIn());
        String token = AppSession.getInstance().getUserInfo().getAccessToken();
        assertTrue(server.table("sessions").containsKey(token));
        assertEquals("7001", server.table("sessions").get(token).get("uid").getAsString());
    }
}
