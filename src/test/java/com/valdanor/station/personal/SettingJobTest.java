package com.valdanor.station.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.common.LogoutHelper;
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
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Settings: the screen lists the top setting rows the server keeps for the account (not the rows
 * under them), and "sign out" ends the session on the server and in the app. The station settings
 * open self-post through its agreement, open online return and ask a reason to close self-post.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        JsonObject account = new JsonObject();
        account.addProperty("uid", "7003");
        account.addProperty("mobile", "13700000000");
        server.table("accounts").put("13700000000", account);
        JsonObject session = new JsonObject();
        session.addProperty("uid", "7003");
        session.addProperty("mobile", "13700000000");
        server.table("sessions").put("token-7003", session);
        setting("account_setting", "账号设置", true, null);
        setting("privacy", "隐私政策", false, null);
        setting("bind_wechat", "绑定微信", false, "account_setting");
        AppSession.getInstance().getUserInfo().updateAccount("token-7003", "7003");
    }

    private void setting(String code, String name, boolean hasChildren, String parent) {
        JsonObject row = new JsonObject();
        row.addProperty("code", code);
        row.addProperty("name", name);
        row.addProperty("has_children", hasChildren);
        row.addProperty("link_url", hasChildren || "station_setting".equals(parent) ? "" : "https://station.example/" + code);
        if (parent != null) {
            row.addProperty("parent_code", parent);
        }
        server.table("settings").put(code, row);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void listsTopRowsAndSignsOut() throws InterruptedException {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_setting_list);
        await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());

        activity.findViewById(R.id.tv_login_out).performClick();
        await(() -> !LogoutHelper.isLoggedIn());

        assertFalse(LogoutHelper.isLoggedIn());
        assertFalse(server.table("sessions").containsKey("token-7003"));
        assertTrue(server.table("accounts").containsKey("13700000000"));
    }

    private static View row(RecyclerView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The self-post agreement dialog's view, once it shows. */
    private static View agreement(StationSetting page) {
        android.support.v4.app.Fragment dialog = page.getSupportFragmentManager().findFragmentByTag("home");
        return dialog == null ? null : dialog.getView();
    }

    @Test
    public void stationSettingsOpenSelfPostAndOnlineReturnThenAskACloseReason() throws InterruptedException {
        setting("station_setting", "站点设置", true, null);
        setting("self_post", "寄件服务", false, "station_setting");
        setting("pdd_online_return", "退货暂存线上流量", false, "station_setting");
        JsonObject account = server.table("accounts").get("13700000000");
        account.addProperty("type", 1); // the station's main account, which may open self-post
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView top = settings.findViewById(R.id.rv_setting_list);
        await(() -> top.getAdapter().getItemCount() == 3 && top.getChildCount() == 3);
        for (int i = 0; i < top.getChildCount(); i++) {
            View child = top.getChildAt(i);
            if ("站点设置".contentEquals(((TextView) child.findViewById(R.id.tv_name)).getText())) {
                Thread.sleep(600);
                child.findViewById(R.id.ll_setting_item).performClick();
            }
        }
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StationSetting.class.getName(), open.getComponent().getClassName());
        StationSetting page = Robolectric.buildActivity(StationSetting.class, open).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_list);
        await(() -> row(list, R.id.iv_return_switch) != null && row(list, R.id.iv_switch) != null);
        assertFalse(row(list, R.id.iv_switch).isSelected());
        assertFalse(row(list, R.id.iv_return_switch).isSelected());
        // the self-post row shows its word and its switch
        ArrayList<View> word = new ArrayList<>();
        row(list, R.id.ll_main).findViewsWithText(word, "寄件服务", View.FIND_VIEWS_WITH_TEXT);
        assertFalse("the self-post row shows no word", word.isEmpty());
        assertNotNull(((ImageView) row(list, R.id.iv_switch)).getDrawable());

        // self-post is off: the switch asks for its agreement, which opens it once agreed to
        row(list, R.id.ll_main).performClick();
        await(() -> agreement(page) != null);
        View agreement = agreement(page);
        assertEquals("开通退货暂存", ((TextView) agreement.findViewById(R.id.send_dialog_title)).getText().toString());
        ((android.widget.CheckBox) agreement.findViewById(R.id.send_agreement_checkbox)).setChecked(true);
        agreement.findViewById(R.id.send_option_confirm_button).performClick();
        await(() -> row(list, R.id.iv_switch).isSelected());
        assertTrue(row(list, R.id.iv_switch).isSelected());
        assertTrue(account.getAsJsonObject("self_post").get("open").getAsBoolean());

        row(list, R.id.iv_return_switch).performClick();
        await(() -> row(list, R.id.iv_return_switch).isSelected());
        assertTrue(row(list, R.id.iv_return_switch).isSelected());
        assertEquals(10, account.get("online_return_status").getAsInt());

        // self-post is on: the first close asks the server, which wants a reason first
        String close = "POST /api/orion/basic/self_post/close/v2";
        row(list, R.id.ll_main).performClick();
        await(() -> server.requests().contains(close));
        assertTrue(server.requests().contains(close));
        ShadowLooper.idleMainLooper();
        assertTrue(row(list, R.id.iv_switch).isSelected());
        assertTrue(account.has("self_post"));
    }
}
