package com.valdanor.station.rural.home.personal;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rural home's mine tab shows the station's org: the name sign-in saved, and the account id.
 * The home's to-do 工单处理 counts the station's tickets still open.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralMineJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void mineTabShowsTheOrgName() throws Exception {
        JsonObject todo = new JsonObject();
        todo.addProperty("module", "todo");
        todo.addProperty("scene", "pendingTicketCount");
        todo.addProperty("desc", "工单处理");
        server.table("rural_home_modules").put("t1", todo);
        for (String no : new String[]{"T1", "T2"}) {
            JsonObject ticket = new JsonObject();
            ticket.addProperty("station_code", "RS301");
            ticket.addProperty("status", "open");
            server.table("tickets").put(no, ticket);
        }
        MainActivity home = RuralStation.openHome();
        // in a phone's window, the home's to-do 工单处理 counts the station's two tickets still open
        View window = home.getWindow().getDecorView();
        RuralStation.advanceUntil(() -> window.isAttachedToWindow() && showing(window, "工单处理") != null);
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        TextView tickets = ((View) showing(window, "工单处理").getParent()).findViewById(R.id.tv_count);
        assertEquals("工单处理's count", "2", tickets.getText().toString());
        RuralStation.tap(home.findViewById(R.id.mineTab));

        String expected = "组织信息：Village Station 7301";
        ApiBackend.await(() -> home.findViewById(R.id.tv_org_info) != null
                && expected.contentEquals(((TextView) home.findViewById(R.id.tv_org_info)).getText()), 10000);
        assertEquals(expected, ((TextView) home.findViewById(R.id.tv_org_info)).getText().toString());
    }

    /** The first view under root that shows the text, or null. */
    private static TextView showing(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = showing(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonObject mineEntry(StationServer server, String key, String desc, String scene) {
        JsonObject entry = new JsonObject();
        entry.addProperty("module", "mine");
        entry.addProperty("group_code", "tools");
        entry.addProperty("desc", desc);
        entry.addProperty("scene", scene);
        server.table("rural_home_modules").put(key, entry);
        return entry;
    }

    @Test
    public void mineTabShowsBalanceEntriesTipsAndTheBdPhone() throws Exception {
        JsonObject account = server.table("accounts").get("13800000301");
        account.addProperty("balance", "12.50");
        mineEntry(server, "m1", "退件", "RETURN");
        mineEntry(server, "m2", "联系BD", "contractBD");
        RuralStation.order(server, "SO1", "RETURN", "YT8000001");
        JsonObject bd = new JsonObject();
        bd.addProperty("virtual_phone", "13900001111");
        server.table("station_bd").put(account.get("org_code").getAsString(), bd);
        MainActivity home = RuralStation.openHome();
        RuralStation.tap(home.findViewById(R.id.mineTab));

        // mine/init_page: the balance and the entries
        RuralStation.advanceUntil(() -> home.findViewById(R.id.tv_current_amount) != null
                && "余额12.50元".contentEquals(((TextView) home.findViewById(R.id.tv_current_amount)).getText()));
        assertEquals("余额12.50元", ((TextView) home.findViewById(R.id.tv_current_amount)).getText().toString());

        // tip/list: the return entry counts the returned order
        View root = home.getWindow().getDecorView();
        RuralStation.advanceUntil(() -> showing(root, "退件") != null
                && ((View) showing(root, "退件").getParent()).findViewById(R.id.tv_red_text_point).getVisibility() == View.VISIBLE);
        TextView badge = ((View) showing(root, "退件").getParent()).findViewById(R.id.tv_red_text_point);
        assertEquals("1", badge.getText().toString());

        // bd/get: the account manager's phone in the contact dialog
        RuralStation.tap((View) showing(root, "联系BD").getParent());
        RuralStation.advanceUntil(() -> home.getSupportFragmentManager().findFragmentByTag("ContactBdDialog") != null
                && ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ContactBdDialog")).getView() != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ContactBdDialog");
        TextView phone = dialog.getView().findViewById(R.id.tv_phone_num);
        assertEquals("13900001111", phone.getText().toString());
    }
}
