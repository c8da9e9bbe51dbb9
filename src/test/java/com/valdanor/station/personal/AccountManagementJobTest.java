package com.valdanor.station.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.dialog.BindAccountByTelDialog;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.stub.WeChatReply;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Account management: settings' "账号设置" row opens the account page, whose rows show the
 * signed-in account's state from the server (a password set, the masked mobile); the password
 * row's "修改" opens the change-password page. The mobile row's "修改" checks the code sent to the
 * mobile, then the change page keeps the new mobile, which the row shows on return; a wrong code
 * is told. The other complaint mobile is added with the code sent to it and deleted; WeChat,
 * authorized in WeChat, is bound with the code sent to the mobile, and unbound the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7501", "13600007777", "s3cret", "Account Station", "ST501");
        setting("account_setting", "账号设置", true, 0, null);
        setting("password_modifiy", "登录密码", false, 3003, "account_setting");
        setting("mobile_modify", "手机号", false, 3004, "account_setting");
    }

    private void setting(String code, String name, boolean hasChildren, int type, String parent) {
        JsonObject row = new JsonObject();
        row.addProperty("code", code);
        row.addProperty("name", name);
        row.addProperty("has_children", hasChildren);
        row.addProperty("type", type);
        if (parent != null) {
            row.addProperty("parent_code", parent);
        }
        server.table("settings").put(code, row);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    public void accountRowsShowTheAccountAndOpenThePasswordChange() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13600007777");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

        Router.build("setting").go(RuntimeEnvironment.getApplication());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, app.getNextStartedActivity()).setup().visible().get();
        RecyclerView settingRows = settings.findViewById(R.id.rv_setting_list);
        ApiBackend.await(() -> settingRows.getChildCount() == 1, 10000);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        settingRows.getChildAt(0).performClick();
        Intent next = app.getNextStartedActivity();
        assertEquals(AccountManagement.class.getName(), next.getComponent().getClassName());

        AccountManagement account = Robolectric.buildActivity(AccountManagement.class, next).setup().visible().get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        ApiBackend.await(() -> rows.getChildCount() == 2, 10000);
        View password = row(rows, "登录密码");
        View mobile = row(rows, "手机号");
        assertEquals("******", ((TextView) password.findViewById(R.id.tv_value)).getText().toString());
        assertEquals("136****7777", ((TextView) mobile.findViewById(R.id.tv_value)).getText().toString());

        Thread.sleep(600);
        password.findViewById(R.id.tv_action).performClick();
        assertEquals(EditPasswordActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mobileChangeChecksTheCodeThenShowsTheNewMobile() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13600007777");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        Router.build("account_management").go(RuntimeEnvironment.getApplication());
        Intent accountIntent = app.getNextStartedActivity();
        assertEquals(AccountManagement.class.getName(), accountIntent.getComponent().getClassName());
        ActivityController<AccountManagement> page = Robolectric.buildActivity(AccountManagement.class, accountIntent).setup().visible();
        AccountManagement account = page.get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        ApiBackend.await(() -> rows.getChildCount() == 2, 10000);

        // 修改 on the mobile row: the server lets it change, the code dialog asks for the code sent to the mobile
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        row(rows, "手机号").findViewById(R.id.tv_action).performClick();
        ApiBackend.await(() -> codeDialog(account) != null && codeDialog(account).getView() != null, 10000);
        View dialog = codeDialog(account).getView();
        String shown = ((TextView) dialog.findViewById(R.id.tv_current_phone)).getText().toString();
        assertTrue(shown, shown.endsWith("136****7777"));
        Thread.sleep(600);
        String code = confirmWithSentCode(dialog, "13600007777");
        ApiBackend.await(() -> app.peekNextStartedActivity() != null, 10000);

        // the code passed: the change page opens with it, and sends the new mobile with that code
        Intent change = app.getNextStartedActivity();
        assertEquals("com.valdanor.station.web.WebActivity", change.getComponent().getClassName());
        String url = change.getStringExtra("url");
        assertEquals(code, Uri.parse(url).getQueryParameter("oldVerificationCode"));
        Map<String, String> form = new HashMap<>();
        form.put("mobile", "13600008888");
        form.put("oldVerificationCode", Uri.parse(url).getQueryParameter("oldVerificationCode"));
        AtomicReference<JsonObject> changed = new AtomicReference<>();
        RequestUtil.postForm("/api/orion/ac/station/info/mobile/update", null, form, new JsonCallback<JsonObject>() {
            @Override
            public void onSuccess(int httpCode, JsonObject response) {
                changed.set(response);
            }
        });
        ApiBackend.await(() -> changed.get() != null, 10000);
        assertTrue(String.valueOf(changed.get()), changed.get().get("success").getAsBoolean());
        assertEquals("13600008888", server.table("accounts").get("13600008888").get("mobile").getAsString());

        // back on the account page, its mobile row shows the new mobile
        page.pause().resume();
        ApiBackend.await(() -> "136****8888".equals(shownMobile(rows)), 10000);
        assertEquals("136****8888", shownMobile(rows));
    }

    @Test
    public void aWrongCodeInTheMobileChangeIsTold() throws InterruptedException {
        ActivityController<AccountManagement> page = signInAndOpenAccount(2);
        AccountManagement account = page.get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        row(rows, "手机号").findViewById(R.id.tv_action).performClick();
        View dialog = shownDialog(account);
        Thread.sleep(600);
        dialog.findViewById(R.id.sendVerificationCodeButton).performClick();
        ApiBackend.await(() -> server.table("verify_codes").containsKey("13600007777"), 10000);
        String code = server.table("verify_codes").get("13600007777").get("code").getAsString();
        ((EditText) dialog.findViewById(R.id.verificationCodeInput)).setText(code.equals("000000") ? "111111" : "000000");
        Thread.sleep(600);
        dialog.findViewById(R.id.tv_confirm).performClick();
        ApiBackend.await(() -> "短信验证码错误".equals(told(account)), 10000);

        assertEquals("短信验证码错误", told(account));
        assertNull(app().peekNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words' real widths
    public void anOtherComplaintMobileIsAddedWithTheCodeSentToIt() throws InterruptedException {
        setting("other_complaint_mobile", "其他投诉手机号", false, 3008, "account_setting");
        ActivityController<AccountManagement> page = signInAndOpenAccount(3);
        AccountManagement account = page.get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        assertEquals("未添加", ((TextView) row(rows, "其他投诉手机号").findViewById(R.id.tv_status)).getText().toString());

        Thread.sleep(600);
        row(rows, "其他投诉手机号").findViewById(R.id.rl_setting).performClick();
        View dialog = shownDialog(account);
        // 添加手机号, its window laid out as a phone's: the code's input beside its label, not over it
        View window = codeDialog(account).getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        View label = dialog.findViewById(R.id.tv_input_title);
        View input = dialog.findViewById(R.id.verificationCodeInput);
        assertTrue("label " + label.getLeft() + ".." + label.getRight() + ", input from " + input.getLeft(),
                label.isShown() && input.getLeft() >= label.getRight() && input.getWidth() > 0);
        ((EditText) dialog.findViewById(R.id.et_new_mobile)).setText("13900006666");
        confirmWithSentCode(dialog, "13900006666");
        ApiBackend.await(() -> "139****6666".equals(value(rows, "其他投诉手机号")), 10000);

        assertEquals("139****6666", value(rows, "其他投诉手机号"));
        assertEquals("13900006666", server.table("accounts").get("13600007777").get("other_complaint_mobile").getAsString());
    }

    @Test
    public void anOtherComplaintMobileIsDeleted() throws InterruptedException {
        setting("other_complaint_mobile", "其他投诉手机号", false, 3008, "account_setting");
        server.table("accounts").get("13600007777").addProperty("other_complaint_mobile", "13900006666");
        ActivityController<AccountManagement> page = signInAndOpenAccount(3);
        AccountManagement account = page.get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        assertEquals("139****6666", value(rows, "其他投诉手机号"));

        Thread.sleep(600);
        row(rows, "其他投诉手机号").findViewById(R.id.tv_action).performClick();
        StandardNormalDialog confirm = null;
        for (Fragment f : account.getSupportFragmentManager().getFragments()) {
            confirm = f instanceof StandardNormalDialog ? (StandardNormalDialog) f : confirm;
        }
        Thread.sleep(600);
        confirm.getView().findViewById(R.id.tv_normal_confirm).performClick();
        ApiBackend.await(() -> "未添加".equals(status(rows, "其他投诉手机号")), 10000);

        assertEquals("未添加", status(rows, "其他投诉手机号"));
        assertFalse(server.table("accounts").get("13600007777").has("other_complaint_mobile"));
    }

    @Test
    public void weChatAuthorizedInWeChatIsBoundWithTheCode() throws InterruptedException {
        setting("bind_wechat", "微信", false, 3005, "account_setting");
        JsonObject weChatUser = new JsonObject();
        weChatUser.addProperty("open_id", "o-7501");
        weChatUser.addProperty("nick_name", "小站长");
        server.table("wechat_users").put("wx-code-1", weChatUser);
        ActivityController<AccountManagement> page = signInAndOpenAccount(3);
        AccountManagement account = page.get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        assertEquals("未绑定", status(rows, "微信"));

        // the row asks WeChat to authorize (no WeChat app here); WeChat answers with its code
        page.pause();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChatReply.authorized(account, "wx-code-1", "bind_wechat")).setup().get();
        ApiBackend.await(entry::isFinishing, 10000);
        page.resume();
        View dialog = shownDialog(account);
        Thread.sleep(600);
        confirmWithSentCode(dialog, "13600007777");
        ApiBackend.await(() -> "小站长".equals(value(rows, "微信")), 10000);

        assertEquals("小站长", value(rows, "微信"));
        assertEquals("o-7501", server.table("accounts").get("13600007777").get("we_chat_open_id").getAsString());
    }

    @Test
    public void weChatIsUnboundWithTheCode() throws InterruptedException {
        setting("bind_wechat", "微信", false, 3005, "account_setting");
        server.table("accounts").get("13600007777").addProperty("we_chat_open_id", "o-7501");
        server.table("accounts").get("13600007777").addProperty("we_chat_nick_name", "小站长");
        ActivityController<AccountManagement> page = signInAndOpenAccount(3);
        AccountManagement account = page.get();
        RecyclerView rows = account.findViewById(R.id.recyclerView);
        assertEquals("小站长", value(rows, "微信"));

        // 解绑: the account has a password, so the code dialog asks for the code sent to the mobile
        Thread.sleep(600);
        row(rows, "微信").findViewById(R.id.tv_action).performClick();
        View dialog = shownDialog(account);
        Thread.sleep(600);
        confirmWithSentCode(dialog, "13600007777");
        ApiBackend.await(() -> "未绑定".equals(status(rows, "微信")), 10000);

        assertEquals("未绑定", status(rows, "微信"));
        assertFalse(server.table("accounts").get("13600007777").has("we_chat_open_id"));
    }

    /** In the code dialog: asks for the code sent to the mobile, enters it and confirms; gives the code. */
    private String confirmWithSentCode(View dialog, String mobile) throws InterruptedException {
        dialog.findViewById(R.id.sendVerificationCodeButton).performClick();
        ApiBackend.await(() -> server.table("verify_codes").containsKey(mobile), 10000);
        String code = server.table("verify_codes").get(mobile).get("code").getAsString();
        ((EditText) dialog.findViewById(R.id.verificationCodeInput)).setText(code);
        Thread.sleep(600);
        dialog.findViewById(R.id.tv_confirm).performClick();
        return code;
    }

    /** Signs in on the sign-in screen and opens the account page, once it shows its rows. */
    private ActivityController<AccountManagement> signInAndOpenAccount(int rowCount) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13600007777");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
        app().clearNextStartedActivities();
        Router.build("account_management").go(RuntimeEnvironment.getApplication());
        ActivityController<AccountManagement> page = Robolectric.buildActivity(AccountManagement.class, app().getNextStartedActivity()).setup().visible();
        RecyclerView rows = page.get().findViewById(R.id.recyclerView);
        ApiBackend.await(() -> rows.getChildCount() == rowCount, 10000);
        return page;
    }

    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The code dialog's view, once it is shown. */
    private static View shownDialog(AccountManagement account) throws InterruptedException {
        ApiBackend.await(() -> codeDialog(account) != null && codeDialog(account).getView() != null, 10000);
        return codeDialog(account).getView();
    }

    /** What the page last told: its own toast over the screen, else the system toast. */
    private static String told(AccountManagement account) {
        TextView shown = account.getWindow().getDecorView().findViewById(R.id.tv_toast_content);
        Toast toast = ShadowToast.getLatestToast();
        return shown != null ? shown.getText().toString() : toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** A row's value text, or null while the list has no such row or hides the value. */
    private static String value(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.tv_setting_title)).getText())) {
                TextView value = row.findViewById(R.id.tv_value);
                return value.getVisibility() == View.VISIBLE ? value.getText().toString() : null;
            }
        }
        return null;
    }

    /** A row's status text, or null while the list has no such row or hides the status. */
    private static String status(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.tv_setting_title)).getText())) {
                TextView status = row.findViewById(R.id.tv_status);
                return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
            }
        }
        return null;
    }

    /** The mobile row's value, or null while the list has no such row. */
    private static String shownMobile(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if ("手机号".contentEquals(((TextView) row.findViewById(R.id.tv_setting_title)).getText())) {
                return ((TextView) row.findViewById(R.id.tv_value)).getText().toString();
            }
        }
        return null;
    }

    private static BindAccountByTelDialog codeDialog(AccountManagement account) {
        for (Fragment f : account.getSupportFragmentManager().getFragments()) {
            if (f instanceof BindAccountByTelDialog) {
                return (BindAccountByTelDialog) f;
            }
        }
        return null;
    }

    private static View row(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.tv_setting_title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
