package com.valdanor.station.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.base.CheckAccountByImageDialog;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.stub.WeChatReply;
import com.valdanor.station.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Sign-in: the mobile and password typed on the sign-in screen go to the backend stand-in (the
 * password RSA-encrypted with the key it hands out); the token it answers is checked by loading
 * the account, and only then does the session hold it. A wrong password leaves nobody signed in;
 * the user is told why and signs in again at once. After three wrong passwords in a row the server
 * asks for an image check first: the code read from its picture lets the sign-in through. A
 * WeChat bound to an account, authorized in WeChat, signs that account in.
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
    public void tearDown() throws InterruptedException {
        // the next test starts signed out (the session outlives a test)
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "LoginJobTest", "test done");
        ApiBackend.stop(server);
        Thread.sleep(2100); // toasts closer than 2 s apart are dropped (ToastUtil): the next test's shows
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

    @Test
    public void threeWrongPasswordsAskForTheImageCheckBeforeSigningIn() throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        LoginActivity activity = signIn("wrong");
        for (int i = 1; i <= 3; i++) {
            int before = toasts;
            ApiBackend.await(() -> ShadowToast.shownToastCount() > before, 30000);
            assertEquals("账号或密码错误", toldText());
            toasts = ShadowToast.shownToastCount();
            if (i < 3) {
                Thread.sleep(2100); // toasts closer than 2 s apart are dropped (ToastUtil)
                activity.findViewById(R.id.tv_btn_login).performClick();
            }
        }

        // the right password now: the server asks for the image check, the page shows its picture
        ((EditText) activity.findViewById(R.id.et_login_password)).setText("s3cret");
        activity.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(() -> imageDialog(activity) != null && captcha() != null, 30000);
        assertFalse(LogoutHelper.isLoggedIn());
        View dialog = imageDialog(activity).getView();
        ((EditText) dialog.findViewById(R.id.et_verify_code)).setText(captcha());
        dialog.findViewById(R.id.tv_submit).performClick();
        ApiBackend.await(() -> imageDialog(activity) == null, 30000);

        // the check passed: the same sign-in goes through
        activity.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(activity::isFinishing, 30000);
        assertTrue(LogoutHelper.isLoggedIn());
        assertEquals("7001", server.table("sessions").get(AppSession.getInstance().getUserInfo().getAccessToken()).get("uid").getAsString());
    }

    @Test
    public void aWeChatBoundToTheAccountSignsItIn() throws InterruptedException {
        server.table("accounts").get("13800000000").addProperty("we_chat_open_id", "o-7001");
        JsonObject weChatUser = new JsonObject();
        weChatUser.addProperty("open_id", "o-7001");
        weChatUser.addProperty("nick_name", "站长");
        server.table("wechat_users").put("wx-code-2", weChatUser);

        // WeChat answers the sign-in's auth request with its code
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChatReply.authorized(RuntimeEnvironment.getApplication(), "wx-code-2", "wechat_sdk_normal_login")).setup().get();
        ApiBackend.await(() -> server.table("sessions").containsKey(AppSession.getInstance().getUserInfo().getAccessToken()), 30000);

        assertTrue(entry.isFinishing());
        assertTrue(LogoutHelper.isLoggedIn());
        String token = AppSession.getInstance().getUserInfo().getAccessToken();
        assertEquals("7001", server.table("sessions").get(token).get("uid").getAsString());
    }

    /** The image check's dialog while it is shown, else null. */
    private static CheckAccountByImageDialog imageDialog(LoginActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CheckAccountByImageDialog && f.getView() != null) {
                return (CheckAccountByImageDialog) f;
            }
        }
        return null;
    }

    /** The code the image check's picture shows, once one was asked for. */
    private String captcha() {
        for (JsonObject check : server.table("risk_checks").values()) {
            if (check.has("captcha")) {
                return check.get("captcha").getAsString();
            }
        }
        return null;
    }
}
