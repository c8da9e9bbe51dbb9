package com.valdanor.station.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.router.Router;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Changing the password: the SMS code sent to the signed-in mobile is checked, then the new
 * password (typed twice, RSA-encrypted) is set with that code (the mobile is the signed-in one,
 * as sign-in stored it); the account signs out so the new
 * password is used from then on. A wrong code keeps the screen on its first step.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPasswordJobTest {

    private static final String MOBILE = "13900006666";
    private StationServer server;
    private JsonObject account;

    @Before
    public void setUp() throws IOException, InterruptedException {
        server = ApiBackend.start();
        account = ApiBackend.stationAccount(server, "7002", MOBILE, "old-pass-1", "Station Two", "ST002");
        // signed in on the sign-in screen: the session keeps the server's masked mobile and the
        // full one beside it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("old-pass-1");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        assertEquals("139****6666", AppSession.getInstance().getUserInfo().getMobile());
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private EditText input(EditPasswordActivity activity, int id) {
        return activity.findViewById(id);
    }

    private EditPasswordActivity requestCode() throws InterruptedException {
        // opened by its route, as the account page does
        Router.build("edit_password").go(RuntimeEnvironment.getApplication());
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditPasswordActivity.class.getName(), intent.getComponent().getClassName());
        EditPasswordActivity activity = Robolectric.buildActivity(EditPasswordActivity.class, intent).setup().get();
        assertEquals(MOBILE, input(activity, R.id.et_content).getText().toString());
        // ClickThrottle's last tap is process-wide: it may be the previous test's, just before
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.tv_get_verification_code).performClick();
        await(() -> server.table("verify_codes").containsKey(MOBILE), 10000);
        assertTrue(server.table("verify_codes").containsKey(MOBILE));
        return activity;
    }

    @Test
    public void codeThenNewPasswordChangesItAndSignsOut() throws InterruptedException {
        EditPasswordActivity activity = requestCode();
        String code = server.table("verify_codes").get(MOBILE).get("code").getAsString();
        input(activity, R.id.et_code).setText(code);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.btn).performClick();
        // the second step asks for the new password twice
        await(() -> input(activity, R.id.et_content).getText().length() == 0
                && input(activity, R.id.et_content).isFocusable(), 10000);
        input(activity, R.id.et_content).setText("new-pass-2");
        input(activity, R.id.et_code).setText("new-pass-2");
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.btn).performClick();
        await(activity::isFinishing, 10000);

        assertEquals("new-pass-2", account.get("password").getAsString());
        assertTrue(activity.isFinishing());
        assertFalse(LogoutHelper.isLoggedIn());
    }

    @Test
    public void wrongCodeStaysOnFirstStep() throws InterruptedException {
        EditPasswordActivity activity = requestCode();
        input(activity, R.id.et_code).setText("000000x");
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        activity.findViewById(R.id.btn).performClick();
        await(() -> false, 2000);

        assertEquals(MOBILE, input(activity, R.id.et_content).getText().toString());
        assertEquals("old-pass-1", account.get("password").getAsString());
        assertTrue(LogoutHelper.isLoggedIn());
    }
}
