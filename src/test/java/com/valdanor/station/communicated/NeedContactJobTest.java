package com.valdanor.station.communicated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.pop_repo.PopRepoActivity;
import com.valdanor.station.pop_repo.PopRepoHomeOutJobTest;
import com.valdanor.station.station_package_common.detail.PacketDetailActivity;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Need-contact: the home screen's entry opens the list of addressees whose parcels wait for them
 * to be told, one card each with its parcels; a card's put-in button puts its parcels in and the
 * card leaves the list; its return button sends the first parcel back on the pop page with a
 * reason, state and remark. Its multi action opens the batch call page, which calls the chosen
 * addressees.
 */
@RunWith(RobolectricTestRunner.class)
public class NeedContactJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        // a device's own id (the pop page sends it with a return)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ApiBackend.stationAccount(server, "7701", "13800000701", "s3cret", "Contact Station", "ST701");
        parcel("p-1", "YT1001", "13900001111", "王芳", "communicate");
        parcel("p-2", "YT1002", "13900001111", "王芳", "communicate");
        parcel("p-3", "ZT2001", "13700002222", "李雷", "communicate");
        parcel("p-4", "ZT2002", "13600003333", "韩梅", "in");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void listsTheAddresseesToContactAndPutsOnesParcelsIn() throws InterruptedException {
        NeedContactActivity page = openFromHome();
        RecyclerView list = page.findViewById(R.id.rv_need_contact);
        ApiBackend.await(() -> cards(list).size() == 2 && firstName(list) != null, 10000);
        assertEquals(2, cards(list).size());
        assertEquals("王芳 13900001111", firstName(list));
        View first = list.getChildAt(0);
        assertEquals(2, ((ViewGroup) first.findViewById(R.id.communicate_layout)).getChildCount());

        TextView putIn = button(first, "入库");
        assertNotNull("the card offers its put-in button", putIn);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        putIn.performClick();
        ApiBackend.await(() -> cards(list).size() == 1, 10000);

        assertEquals("in", status("p-1"));
        assertEquals("in", status("p-2"));
        assertEquals("communicate", status("p-3"));
        ApiBackend.await(() -> "李雷 13700002222".equals(firstName(list)), 5000);
        assertEquals("李雷 13700002222", firstName(list));

        // 李雷's parcel on its own page: its 入库, with no contact phone kept, first asks to bind one;
        // in the dialog's window 取消 and 确定 show their words and have room, and 确定 goes on to the binding
        PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "p-3")).setup().get();
        ViewGroup labels = detail.findViewById(R.id.label_layout);
        ArrayList<View> putInLabel = new ArrayList<>();
        ApiBackend.await(() -> {
            putInLabel.clear();
            labels.findViewsWithText(putInLabel, "入库", View.FIND_VIEWS_WITH_TEXT);
            return !putInLabel.isEmpty();
        }, 10000);
        Thread.sleep(600);
        putInLabel.clear();
        labels.findViewsWithText(putInLabel, "入库", View.FIND_VIEWS_WITH_TEXT);
        putInLabel.get(0).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment ask = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("RequestBindTelDialog");
        assertNotNull("入库 asked for no contact phone", ask);
        View window = ask.getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        TextView cancel = window.findViewById(R.id.tv_dialog_cancel_button);
        TextView confirm = window.findViewById(R.id.tv_dialog_confirm_button);
        assertEquals("取消", cancel.getText().toString());
        assertEquals("确定", confirm.getText().toString());
        assertTrue("取消 or 确定 has no room", cancel.getWidth() > 0 && cancel.getHeight() > 0 && confirm.getWidth() > 0 && confirm.getHeight() > 0);
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment bind = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("CommunicateBindTelDialog");
        assertNotNull(bind);
        // the binding's window as a phone lays it out (411 x 891 dp): 取消 and 确定 each have a
        // finger's room inside it, and the title says what it asks
        ViewGroup bindWindow = (ViewGroup) bind.getDialog().getWindow().getDecorView();
        bindWindow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        bindWindow.layout(0, 0, 1080, 2339);
        float finger = 40 * bindWindow.getResources().getDisplayMetrics().density;
        for (int id : new int[] {R.id.tv_cancel, R.id.tv_confirm}) {
            TextView button = bindWindow.findViewById(id);
            Rect at = new Rect();
            button.getDrawingRect(at);
            bindWindow.offsetDescendantRectToMyCoords(button, at);
            assertTrue(button.getText() + " has no finger's room in the window: " + at,
                    at.width() >= finger && at.height() >= finger && at.left >= 0 && at.top >= 0 && at.right <= 1080 && at.bottom <= 2339);
        }
        assertEquals("绑定联系电话", ((TextView) bindWindow.findViewById(R.id.tv_bind_tel)).getText().toString());
    }

    @Test
    public void aCardWhoseParcelsWentOutMeanwhileStaysWhenThePutInIsRefused() throws InterruptedException {
        NeedContactActivity page = openFromHome();
        RecyclerView list = page.findViewById(R.id.rv_need_contact);
        ApiBackend.await(() -> "王芳 13900001111".equals(firstName(list)), 10000);
        server.table("packages").get("p-1").addProperty("status", "out");
        server.table("packages").get("p-2").addProperty("status", "out");

        Thread.sleep(600);
        button(list.getChildAt(0), "入库").performClick();
        assertTrue(ApiBackend.awaitLog("communicated in refused", 10000));
        assertEquals(2, cards(list).size());
        assertEquals("王芳 13900001111", firstName(list));
    }

    @Test
    public void aCardsReturnButtonSendsItsFirstParcelBackWithTheReasonPicked() throws InterruptedException {
        NeedContactActivity page = openFromHome();
        RecyclerView list = page.findViewById(R.id.rv_need_contact);
        ApiBackend.await(() -> "王芳 13900001111".equals(firstName(list)), 10000);
        Thread.sleep(600);
        button(list.getChildAt(0), "退回").performClick();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopRepoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("need_communicate", false));
        // the card's first parcel: one of 王芳's two
        String first = intent.getStringExtra("id");
        String other = "p-1".equals(first) ? "p-2" : "p-1";

        PopRepoActivity pop = Robolectric.buildActivity(PopRepoActivity.class, intent).setup().get();
        PopRepoHomeOutJobTest.pick(pop, R.id.reason_select, 1);
        PopRepoHomeOutJobTest.pick(pop, R.id.status_select, 0);
        ((EditText) pop.findViewById(R.id.return_message_edit)).setText("收件人不要了");
        Thread.sleep(600);
        pop.findViewById(R.id.tv_back).performClick();
        ApiBackend.await(() -> "returned".equals(status(first)), 10000);

        JsonObject parcel = server.table("packages").get(first);
        assertEquals("returned", status(first));
        assertEquals("拒收", parcel.get("returned_reason_desc").getAsString());
        assertEquals("收件人不要了", parcel.get("returned_message").getAsString());
        assertEquals("communicate", status(other));
        ApiBackend.await(pop::isFinishing, 5000);
        assertTrue(pop.isFinishing());
    }

    @Test
    public void multiActionCallsTheChosenAddressees() throws InterruptedException {
        NeedContactActivity page = openFromHome();
        Thread.sleep(600);
        page.findViewById(R.id.tv_multi_action).performClick();
        ApiBackend.await(() -> dialogView(page) != null, 5000);
        Thread.sleep(600);
        dialogView(page).findViewById(R.id.tv_batch_btn).performClick();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MultiActionActivity.class.getName(), intent.getComponent().getClassName());

        MultiActionActivity multi = Robolectric.buildActivity(MultiActionActivity.class, intent).setup().visible().get();
        assertEquals("批量智能电联", ((TextView) multi.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView list = multi.findViewById(R.id.multi_action_recycler);
        ApiBackend.await(() -> cards(list).size() == 2, 10000);
        Thread.sleep(600);
        multi.findViewById(R.id.ll_select_all).performClick();
        TextView confirm = multi.findViewById(R.id.tv_confirm);
        assertEquals("确认电联(2)", confirm.getText().toString());
        Thread.sleep(600);
        confirm.performClick();
        ApiBackend.await(() -> server.table("packages").get("p-3").has("called"), 10000);

        for (String id : new String[]{"p-1", "p-2", "p-3"}) {
            assertTrue(id + " was called", server.table("packages").get(id).has("called"));
        }
        assertFalse(server.table("packages").get("p-4").has("called"));
        // the list comes back with the called addressees no longer to be chosen
        ApiBackend.await(() -> cards(list).size() == 2 && !cards(list).get(0).optional, 10000);
        assertFalse(cards(list).get(1).optional);
        assertEquals("确认电联", confirm.getText().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void aChosenCardPutInOnItsOwnLeavesTheBatch() throws InterruptedException {
        openFromHome();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiActionActivity.class).putExtra("multi_type", 2);
        MultiActionActivity multi = Robolectric.buildActivity(MultiActionActivity.class, intent).setup().visible().get();
        RecyclerView list = multi.findViewById(R.id.multi_action_recycler);
        ApiBackend.await(() -> cards(list).size() == 2 && "王芳 13900001111".equals(firstName(list)), 60000);
        Thread.sleep(600);
        multi.findViewById(R.id.ll_select_all).performClick();
        TextView confirm = multi.findViewById(R.id.tv_confirm);
        assertEquals("批量入库(2)", confirm.getText().toString());
        Thread.sleep(600);
        button(list.getChildAt(0), "入库").performClick();
        ApiBackend.await(() -> cards(list).size() == 1, 60000);
        assertEquals("in", status("p-1"));
        assertEquals("批量入库(1)", confirm.getText().toString());
    }

    /**
     * Signs in, then taps the home tab's need-contact entry (shown with the count of parcels
     * waiting for contact) and opens the screen it starts.
     */
    private NeedContactActivity openFromHome() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000701");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        ApiBackend.await(() -> "3".contentEquals(todoText(home, R.id.tv_todo_count)), 30000);
        View entry = home.getView().findViewById(R.id.communicated_layout);
        assertEquals("the entry shows", View.VISIBLE, entry.getVisibility());
        assertEquals("3", todoText(home, R.id.tv_todo_count));
        assertEquals("待电联包裹", todoText(home, R.id.tv_todo_name));
        Thread.sleep(600);
        entry.performClick();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NeedContactActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NeedContactActivity.class, intent).setup().visible().get();
    }

    /** A text of home's need-contact entry, or "" while it has none. */
    private static String todoText(Fragment home, int id) {
        TextView text = home.getView().findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    /** The cards the list holds (the load-more footer aside). */
    private static List<ContractCardEntity> cards(RecyclerView list) {
        List<ContractCardEntity> cards = new ArrayList<>();
        for (Object item : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
            if (item instanceof ContractCardEntity) {
                cards.add((ContractCardEntity) item);
            }
        }
        return cards;
    }

    /** The card's button with the given title, or null. */
    private static TextView button(View card, String title) {
        ViewGroup buttons = card.findViewById(R.id.label_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (title.contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                return (TextView) buttons.getChildAt(i);
            }
        }
        return null;
    }

    /** The name line of the list's first card, once it is laid out. */
    private static String firstName(RecyclerView list) {
        View first = list.getChildAt(0);
        return first == null || first.findViewById(R.id.tv_name) == null ? null
                : ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
    }

    private static View dialogView(NeedContactActivity page) {
        Fragment dialog = page.getSupportFragmentManager().findFragmentByTag("ChooseMultiActionDialog");
        return dialog == null ? null : dialog.getView();
    }

    private String status(String id) {
        return server.table("packages").get(id).get("status").getAsString();
    }

    /** A parcel as scan-in stores it in the stand-in's packages table. */
    private void parcel(String id, String waybill, String mobile, String name, String status) {
        JsonObject p = new JsonObject();
        p.addProperty("package_id", id);
        p.addProperty("waybill_code", waybill);
        p.addProperty("mobile", mobile);
        p.addProperty("customer_name", name);
        p.addProperty("wp_code", "YTO");
        p.addProperty("wp_name", "圆通");
        p.addProperty("shelf_number", "A1");
        p.addProperty("pickup_code", "A1-" + waybill.substring(waybill.length() - 4));
        p.addProperty("status", status);
        p.addProperty("in_time", System.currentTimeMillis());
        server.table("packages").put(id, p);
    }
}
