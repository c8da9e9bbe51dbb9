package com.valdanor.station.send;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.message.d.ReceiverEntry;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The send tab (退货暂存) of a station with self-post, opened from home: its list of the station's
 * send tasks by tab, and what a task's row and the tab's header do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SendTabJobTest {

    private static final String WEB_PAGE = "com.valdanor.station.web.WebActivity";

    private StationHome station;
    private StationServer server;
    private JsonObject selfPost;

    @Before
    public void setUp() throws Exception {
        station = StationHome.start();
        server = station.server;
        selfPost = new JsonObject();
        selfPost.addProperty("name", "退货暂存");
        selfPost.addProperty("guide_background_image_url", "");
        selfPost.addProperty("open", true);
        selfPost.addProperty("finish_course", true);
        server.table("accounts").get(StationHome.MOBILE).add("self_post", selfPost);
        task(201, "1", "13700001234", "Han Mei");
        task(202, "1", "13700005678", "Wang Fang");
        task(203, "7", "13700009012", "Zhou Jie");
    }

    @After
    public void tearDown() {
        // signed out as the station would, so that the next job signs in again from the start
        LogoutHelper.performLogout(RuntimeEnvironment.getApplication(), true, false, "SendTabJobTest", "job done");
        // the deliveries the sign-out queued on the main looper (the account's change) run before
        // the job ends: Robolectric drops what the looper still holds between jobs, and the message
        // center's main-thread poster, which sent it, would go on waiting for it (its posting flag
        // stays set), so no later job's page would hear of a push
        ShadowLooper.idleMainLooper();
        station.stop();
    }

    private void task(long id, String status, String phone, String sender) {
        JsonObject t = new JsonObject();
        t.addProperty("task_id", id);
        t.addProperty("task_status", status);
        t.addProperty("task_status_desc", "1".equals(status) ? "待收件" : "已完成");
        t.addProperty("phone", phone);
        t.addProperty("sender_name", sender);
        t.addProperty("sender_addr_detail", "Nanjing Road " + id);
        t.addProperty("mail_order_sn", "MO" + id);
        t.addProperty("pick_code", "P" + id);
        t.addProperty("receiver_name", "Li Lei");
        t.addProperty("receiver_full_addr_detail", "Shanghai Pudong Century Avenue " + id);
        server.table("send_tasks").put(String.valueOf(id), t);
    }

    /** Home, its send tab tapped: the send page's first tab once its list came. */
    private MainActivity sendTab() throws Exception {
        MainActivity main = station.home();
        View sendTab = main.findViewById(R.id.layout_send_tab);
        advanceUntil(() -> sendTab.getVisibility() == View.VISIBLE);
        sendTab.performClick();
        advanceUntil(() -> list(main) != null && !listed(list(main)).isEmpty());
        return main;
    }

    /** The list of the send page's first tab. */
    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.body);
    }

    /** The send tasks a list shows (its rows, the load-more footer left out). */
    private static List<TaskListData.TaskItem> listed(RecyclerView list) {
        List<TaskListData.TaskItem> tasks = new ArrayList<>();
        for (Object row : ((LoadMoreAdapter) list.getAdapter()).getItems()) {
            if (row instanceof TaskListData.TaskItem) {
                tasks.add((TaskListData.TaskItem) row);
            }
        }
        return tasks;
    }


    /** The page's window laid out as the phone's screen. */
    private static View layOut(MainActivity main) {
        View window = main.getWindow().getDecorView();
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return window;
    }

    /** The first row of a list, once laid out. */
    private static View row(RecyclerView list) throws InterruptedException {
        advanceUntil(() -> list.getLayoutManager().findViewByPosition(0) != null);
        return list.getLayoutManager().findViewByPosition(0);
    }

    /** The dialog a fragment tag names, once it shows. */
    private static android.app.Dialog dialog(FragmentManager fm, String tag) throws InterruptedException {
        advanceUntil(() -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    /** The next screen the activity opened of the given class (others it opened, passed over). */
    private static Intent started(MainActivity main, String className) throws InterruptedException {
        Intent[] found = new Intent[1];
        advanceUntil(() -> {
            for (Intent next = shadowOf(main).getNextStartedActivity(); next != null && found[0] == null;
                    next = shadowOf(main).getNextStartedActivity()) {
                if (next.getComponent() != null && className.equals(next.getComponent().getClassName())
                        || next.getComponent() == null && className.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void listsTheTasksWaitingToBeReceived() throws Exception {
        MainActivity main = sendTab();
        RecyclerView list = list(main);
        assertEquals(2, listed(list).size());
        assertEquals("Wang Fang", listed(list).get(0).getSenderName());
        assertEquals("Han Mei", listed(list).get(1).getSenderName());
        TabLayout tabs = main.findViewById(R.id.send_main_tab_layout);
        advanceUntil(() -> "待收件(2)".equals(String.valueOf(tabs.getTabAt(0).getText())));
        assertEquals("待收件(2)", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("已完成(1)", String.valueOf(tabs.getTabAt(5).getText()));
        // 已完成 lists Zhou Jie's, and back on 待收件 its page is the one it had, not a second
        // list laid over it
        ViewPager pager = pager(list);
        swipeTo(main, pager, 5);
        advanceUntil(() -> pagesListing(pager, "Zhou Jie") == 1);
        assertEquals(1, pagesListing(pager, "Zhou Jie"));
        int pages = pager.getChildCount();
        long loads = station.calls("/post/home/page");
        swipeTo(main, pager, 0);
        advanceUntil(() -> station.calls("/post/home/page") > loads);
        assertEquals("待收件's list was made a second time", pages, pager.getChildCount());
    }

    /** A tab chosen and the pager scrolled to its page as a phone's frames scroll it: the window drawn until it stops. */
    private static void swipeTo(MainActivity main, ViewPager pager, int page) throws InterruptedException {
        int[] state = {ViewPager.SCROLL_STATE_SETTLING};
        ViewPager.OnPageChangeListener watch = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int changed) {
                state[0] = changed;
            }
        };
        pager.addOnPageChangeListener(watch);
        ((TabLayout) main.findViewById(R.id.send_main_tab_layout)).getTabAt(page).select();
        View window = layOut(main);
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        advanceUntil(() -> {
            window.draw(frame);
            return state[0] == ViewPager.SCROLL_STATE_IDLE;
        });
        pager.removeOnPageChangeListener(watch);
    }

    /** The view pager a page's list lies in. */
    private static ViewPager pager(View list) {
        View v = list;
        while (!(v instanceof ViewPager)) {
            v = (View) v.getParent();
        }
        return (ViewPager) v;
    }

    /** How many of the pager's pages list the sender's task. */
    private static int pagesListing(ViewPager pager, String sender) {
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = pager.getChildAt(i).findViewById(R.id.body);
            if (list != null && list.getAdapter() != null) {
                for (TaskListData.TaskItem t : listed(list)) {
                    if (sender.equals(t.getSenderName())) {
                        n++;
                        break;
                    }
                }
            }
        }
        return n;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void keepsATasksRemark() throws Exception {
        server.table("send_tasks").get("202").addProperty("remark", "周末不在家");
        MainActivity main = sendTab();
        TextView remark = row(list(main)).findViewById(R.id.remark_text);
        assertEquals("备注：周末不在家", remark.getText().toString());
        remark.performClick();
        android.app.Dialog input = dialog(main.getSupportFragmentManager(), "showInputDialog");
        ((EditText) input.findViewById(R.id.et_input)).setText("放门卫室");
        Thread.sleep(600);
        input.findViewById(R.id.tv_btn_confirm).performClick();
        advanceUntil(() -> "备注：放门卫室".equals(remark.getText().toString()));
        assertEquals("备注：放门卫室", remark.getText().toString());
        assertEquals("放门卫室", server.table("send_tasks").get("202").get("remark").getAsString());
        // a remark added by a finger on 更多 → 备注 to a task with no time, countdown or courier
        // (Han Mei's, the second row): its row shows it once saved, without a reload
        FragmentManager fm = main.getSupportFragmentManager();
        advanceUntil(() -> fm.findFragmentByTag("showInputDialog") == null);
        View window = layOut(main);
        advanceUntil(() -> list(main).getLayoutManager().findViewByPosition(1) != null);
        View bare = list(main).getLayoutManager().findViewByPosition(1);
        Thread.sleep(600);
        StationHome.fingerTap(window, bare.findViewById(R.id.more_click));
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        advanceUntil(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        View menu = app.getLatestPopupWindow().getContentView();
        StationHome.fingerTap(menu.getRootView(), menu.findViewById(R.id.remark_btn));
        android.app.Dialog added = dialog(fm, "showInputDialog");
        ((EditText) added.findViewById(R.id.et_input)).setText("请敲门");
        Thread.sleep(600);
        added.findViewById(R.id.tv_btn_confirm).performClick();
        advanceUntil(() -> fm.findFragmentByTag("showInputDialog") == null);
        TextView addedRemark = bare.findViewById(R.id.remark_text);
        assertEquals("请敲门", server.table("send_tasks").get("201").get("remark").getAsString());
        assertEquals("备注：请敲门", addedRemark.getText().toString());
        assertTrue("the new remark is not shown on its row", addedRemark.isShown());
    }

    @Test
    public void showsTheReceiverUnmasked() throws Exception {
        MainActivity main = sendTab();
        View row = row(list(main));
        TextView address = row.findViewById(R.id.rl_des);
        assertEquals("Shangh****", address.getText().toString());
        row.findViewById(R.id.icon_address_toggle).performClick();
        advanceUntil(() -> "Shanghai Pudong Century Avenue 202".equals(address.getText().toString()));
        assertEquals("Shanghai Pudong Century Avenue 202", address.getText().toString());
        assertEquals("Li Lei", ((TextView) row.findViewById(R.id.rl_phone)).getText().toString());
    }

    @Test
    public void callsTheSender() throws Exception {
        MainActivity main = sendTab();
        Thread.sleep(600); // taps within 500 ms of another are ignored
        row(list(main)).findViewById(R.id.call_btn).performClick();
        Intent dial = started(main, Intent.ACTION_DIAL);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700005678", dial.getData().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void createsTheWaybillAccount() throws Exception {
        MainActivity main = sendTab();
        TextView notice = main.findViewById(R.id.send_main_notice_title);
        advanceUntil(() -> "您还未开通电子面单账号，开通后才能寄件".equals(notice.getText().toString()));
        assertEquals("您还未开通电子面单账号，开通后才能寄件", notice.getText().toString());
        TextView bind = main.findViewById(R.id.send_main_pending_confirm);
        advanceUntil(() -> "立即绑定".equals(bind.getText().toString()));
        Thread.sleep(600);
        main.findViewById(R.id.send_main_entry_1).performClick();
        FragmentManager fm = main.getSupportFragmentManager();
        android.app.Dialog bindDialog = dialog(fm, "bill_click");
        // its buttons say which makes the account, which binds one and which closes it
        assertEquals("创建账号", ((TextView) bindDialog.findViewById(R.id.btn_dialog_cancel)).getText().toString());
        assertEquals("立即绑定", ((TextView) bindDialog.findViewById(R.id.btn_dialog_confirm)).getText().toString());
        assertEquals("关闭", ((TextView) bindDialog.findViewById(R.id.dialog_close_btn)).getText().toString());
        // its window laid out as a phone's (411 x 891 dp at 420 dpi): each button has a finger's room, and a finger makes the account
        View window = bindDialog.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        float dp = main.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.btn_dialog_cancel, R.id.btn_dialog_confirm, R.id.dialog_close_btn}) {
            View button = window.findViewById(id);
            assertTrue(button.getWidth() / dp + " x " + button.getHeight() / dp + " dp", button.getWidth() >= 40 * dp && button.getHeight() >= 40 * dp);
        }
        StationHome.fingerTap(window, window.findViewById(R.id.btn_dialog_cancel));
        // the bind dialog closes once the account is made
        advanceUntil(() -> fm.findFragmentByTag("bill_click") == null);
        assertTrue(selfPost.has("waybill"));
        // the notice moves on to the account's next step, from the create answer
        advanceUntil(() -> "电子面单账号未绑定".equals(notice.getText().toString()));
        assertEquals("电子面单账号未绑定", notice.getText().toString());
        // its × takes the whole notice off the screen
        assertTrue(notice.isShown());
        main.findViewById(R.id.send_main_notice_close).performClick();
        assertFalse(notice.isShown());
    }

    @Test
    public void showsTheReadyNoticeOnce() throws Exception {
        JsonObject waybill = new JsonObject();
        waybill.addProperty("bind_status", 1);
        waybill.addProperty("balance", 12);
        selfPost.add("waybill", waybill);
        MainActivity main = sendTab();
        TextView balance = main.findViewById(R.id.send_main_pending_confirm);
        advanceUntil(() -> "12".equals(balance.getText().toString()));
        assertEquals("12", balance.getText().toString());
        View green = main.findViewById(R.id.send_main_green_notice);
        advanceUntil(() -> green.getVisibility() == View.VISIBLE);
        assertEquals("退货暂存服务已开通，可以收寄件了", ((TextView) green.findViewById(R.id.tv_title_text_view)).getText().toString());
        // laid out as a phone does (1080 x 1920), the task list keeps room while the notice shows
        View window = main.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        assertTrue(list(main).getHeight() > 0);
        advanceUntil(() -> station.calls("/post/alert/read") == 1);
        assertEquals("8", selfPost.getAsJsonArray("read_alerts").get(0).getAsString());
        // a tap on its text puts the guide away, the green notice with it
        green.findViewById(R.id.content_layout).performClick();
        assertFalse(green.isShown());
    }

    @Test
    public void opensSelfPost() throws Exception {
        selfPost.addProperty("open", false);
        MainActivity main = station.home();
        View sendTab = main.findViewById(R.id.layout_send_tab);
        advanceUntil(() -> sendTab.getVisibility() == View.VISIBLE);
        sendTab.performClick();
        advanceUntil(() -> main.findViewById(R.id.send_main_ad_container) != null
                && main.findViewById(R.id.send_main_ad_container).getVisibility() == View.VISIBLE);
        View ad = main.findViewById(R.id.send_main_ad_container);
        assertEquals(View.VISIBLE, ad.getVisibility());
        TextView open = main.findViewById(R.id.tv_ad_action_btn);
        assertEquals("立即开通", open.getText().toString());
        // no agreement in the answer, so no tick box for it
        assertFalse("the agreement's tick box shows with no agreement", main.findViewById(R.id.chb_read_ad).isShown());
        open.performClick();
        advanceUntil(() -> ad.getVisibility() == View.GONE && list(main) != null && listed(list(main)).size() == 2);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(2, listed(list(main)).size());
    }

    @Test
    public void opensTheStationsQrCode() throws Exception {
        MainActivity main = sendTab();
        Thread.sleep(600);
        main.findViewById(R.id.send_main_more).performClick();
        ViewGroupFinder items = new ViewGroupFinder(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        items.text("退货暂存二维码").performClick();
        Intent page = started(main, WEB_PAGE);
        assertEquals(server.baseUrl() + "/h5/send/qr_code_page", page.getStringExtra("url"));
    }

    @Test
    public void refusesTheQrCodeOfAClosedSelfPostStillSignedIn() throws Exception {
        MainActivity main = sendTab();
        selfPost.addProperty("open", false); // closed meanwhile, from another phone
        Thread.sleep(600);
        main.findViewById(R.id.send_main_more).performClick();
        new ViewGroupFinder(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .text("退货暂存二维码").performClick();
        advanceUntil(() -> "尚未开通退货暂存服务".equals(toast()));
        assertEquals("尚未开通退货暂存服务", toast());
        assertTrue(LogoutHelper.isLoggedIn());
    }

    @Test
    public void refusesTheWaybillAccountToASubAccountStillSignedIn() throws Exception {
        MainActivity main = sendTab();
        TextView bind = main.findViewById(R.id.send_main_pending_confirm);
        advanceUntil(() -> "立即绑定".equals(bind.getText().toString()));
        server.table("accounts").get(StationHome.MOBILE).addProperty("type", 2); // made a sub-account meanwhile
        Thread.sleep(600);
        main.findViewById(R.id.send_main_entry_1).performClick();
        FragmentManager fm = main.getSupportFragmentManager();
        dialog(fm, "bill_click").findViewById(R.id.btn_dialog_cancel).performClick();
        // the bind dialog closes on the refusal, and the station stays signed in
        advanceUntil(() -> fm.findFragmentByTag("bill_click") == null);
        assertTrue(LogoutHelper.isLoggedIn());
        assertFalse(selfPost.has("waybill"));
    }

    /** The text of the latest toast (the app's toasts show a TextView of their own), or null. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void appointsACourier() throws Exception {
        JsonObject courier = new JsonObject();
        courier.addProperty("emp_id", "E31");
        courier.addProperty("emp_name", "Zhao Qiang");
        courier.addProperty("org_id", "9");
        courier.addProperty("mobile", "13900001111");
        server.table("send_couriers").put("E31", courier);
        MainActivity main = sendTab();
        // a finger on the row's 更多, then on 指派 in the menu it opens, laid out as a phone does
        View window = layOut(main);
        StationHome.fingerTap(window, row(list(main)).findViewById(R.id.more_click));
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        advanceUntil(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        assertTrue("更多 opened no menu", app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        View menu = app.getLatestPopupWindow().getContentView();
        StationHome.fingerTap(menu.getRootView(), menu.findViewById(R.id.appoint_btn));
        FragmentManager fm = main.getSupportFragmentManager();
        android.app.Dialog appoint = dialog(fm, "appoint");
        appoint.findViewById(R.id.rl_select_reason).performClick();
        pick(dialog(fm, "SelectItemDialog"));
        TextView reason = appoint.findViewById(R.id.tv_choose_reason);
        advanceUntil(() -> "就近揽收".equals(reason.getText().toString()));
        appoint.findViewById(R.id.rl_select_postman).performClick();
        pick(dialog(fm, "selectPostMan"));
        advanceUntil(() -> "Zhao Qiang".equals(((TextView) appoint.findViewById(R.id.tv_choose_postman)).getText().toString()));
        appoint.findViewById(R.id.tv_appoint).performClick();
        // the row is reloaded with its courier once appointed
        advanceUntil(() -> list(main).getLayoutManager().findViewByPosition(0) != null
                && "接单人：Zhao Qiang".equals(((TextView) list(main).getLayoutManager().findViewByPosition(0)
                        .findViewById(R.id.text_sign_employee)).getText().toString()));
        assertEquals("接单人：Zhao Qiang", ((TextView) row(list(main)).findViewById(R.id.text_sign_employee)).getText().toString());
        assertEquals("1", server.table("send_tasks").get("202").get("appoint_reason").getAsString());
    }

    @Test
    public void countsThePickedCouriersTasks() throws Exception {
        // home pickup on: two home pickups (one Qin Hao's, one another courier's) and one 服务点退
        selfPost.addProperty("home_pickup", true);
        JsonObject courier = new JsonObject();
        courier.addProperty("emp_id", "E60");
        courier.addProperty("emp_name", "Qin Hao");
        courier.addProperty("org_id", "9");
        server.table("send_couriers").put("E60", courier);
        server.table("send_tasks").get("201").addProperty("post_type", "POST_DELIVERY");
        server.table("send_tasks").get("202").addProperty("post_type", "HOME_DELIVERY");
        server.table("send_tasks").get("202").addProperty("postman_id", "E60");
        task(204, "1", "13700003456", "Sun Li");
        server.table("send_tasks").get("204").addProperty("post_type", "HOME_DELIVERY");
        server.table("send_tasks").get("204").addProperty("postman_id", "E61");
        try {
            MainActivity main = sendTab();
            View toggle = main.findViewById(R.id.courier_status_operate_view);
            advanceUntil(() -> toggle.getVisibility() == View.VISIBLE);
            // laid out as a phone does, the courier toggle reads 接单人 and is a finger high
            View window = main.getWindow().getDecorView();
            android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
            window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, screen.widthPixels, screen.heightPixels);
            assertEquals("接单人", ((TextView) toggle.findViewById(R.id.tv_courier_name)).getText().toString());
            assertTrue(toggle.getHeight() + "px", toggle.getHeight() / screen.density >= 40);
            toggle.performClick();
            // Qin Hao picked from the couriers the toggle opened
            RecyclerView couriers = main.findViewById(R.id.courier_recyclerview_choose_take);
            advanceUntil(() -> couriers.getAdapter().getItemCount() > 1);
            couriers.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            couriers.layout(0, 0, 720, 1280);
            View qinHao = couriers.getLayoutManager().findViewByPosition(1);
            assertEquals("Qin Hao", ((TextView) qinHao.findViewById(R.id.tv_item_courier_name)).getText().toString());
            qinHao.performClick();
            // 上门取件 counts his one home pickup, 全部 and 服务点退 what a finger on each lists
            TextView home = main.findViewById(R.id.home_delivery);
            advanceUntil(() -> listed(list(main)).size() == 1 && "上门取件(1)".equals(home.getText().toString()));
            assertEquals("上门取件(1)", home.getText().toString());
            TextView all = main.findViewById(R.id.all_view);
            TextView post = main.findViewById(R.id.post_delivery);
            String allShown = all.getText().toString();
            String postShown = post.getText().toString();
            StationHome.fingerTap(layOut(main), all);
            advanceUntil(() -> listed(list(main)).size() == 3);
            assertEquals("全部(" + listed(list(main)).size() + ")", allShown);
            StationHome.fingerTap(layOut(main), post);
            advanceUntil(() -> listed(list(main)).size() == 1 && listed(list(main)).get(0).getTaskId() == 201);
            assertEquals("服务点退(" + listed(list(main)).size() + ")", postShown);
            // the chosen sub tab's words read in a colour of their own
            assertTrue("the chosen 服务点退 reads as 全部 does", post.getCurrentTextColor() != all.getCurrentTextColor());
        } finally {
            // the picked courier is the process's, not this job's
            CourierSelectionState.getInstance().setCourier(null);
        }
    }

    /** Taps the first row of a picker dialog's list, laid out (rows are made on layout). */
    private static void pick(android.app.Dialog picker) throws InterruptedException {
        RecyclerView items = picker.findViewById(R.id.rv_select_list);
        advanceUntil(() -> items.getAdapter() != null && items.getAdapter().getItemCount() > 0);
        items.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 720, 1280);
        Thread.sleep(600); // taps within 500 ms of another are ignored
        items.getChildAt(0).performClick();
    }

    @Test
    public void reportsAFaultyCallService() throws Exception {
        server.table("send_tasks").get("202").addProperty("call_count", 2);
        MainActivity main = sendTab();
        Thread.sleep(600);
        row(list(main)).findViewById(R.id.call_btn).performClick();
        android.app.Dialog ask = dialog(main.getSupportFragmentManager(), "show_call_confirm_dialog");
        Thread.sleep(600);
        ask.findViewById(R.id.tv_normal_confirm).performClick();
        JsonObject task = server.table("send_tasks").get("202");
        advanceUntil(() -> task.has("events") && task.getAsJsonArray("events").size() == 1);
        assertEquals("dsd_call_error", task.getAsJsonArray("events").get(0).getAsString());
    }

    @Test
    public void badgesTheHomesSendTabOnANotice() throws Exception {
        MainActivity main = station.home();
        advanceUntil(Titan::hasInit);
        // a new notice pushed to the station (biz type 270007, sub type 1000) refreshes home's badges
        assertTrue(TitanPushDispatcher.handleMessage(270007, new TitanPushMessage(270007, 1000, "m-2", "{}")));
        TextView badge = main.findViewById(R.id.tv_tab_send_num);
        advanceUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void badgesTheTicketsOnANewTicket() throws Exception {
        MainActivity main = sendTab();
        advanceUntil(Titan::hasInit);
        TextView tickets = main.findViewById(R.id.send_main_ticket_count);
        advanceUntil(() -> "0".equals(tickets.getText().toString()));
        // a sender opens a ticket on a task, and the station is told by a push (biz type 270007, sub type 1100)
        JsonObject ticket = new JsonObject();
        ticket.addProperty("task_id", 202);
        ticket.addProperty("status", "open");
        server.table("send_tickets").put("T1", ticket);
        // the send pages of earlier jobs, which Robolectric never destroys, stop listening as their
        // onDestroy would, so that their tip requests don't answer into the next job
        MessageReceiver page = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("SendMainFragment1"), "messageListener");
        Map<String, List<ReceiverEntry>> receivers = ReflectionHelpers.getField(MessageCenter2.getInstance(), "receiverMap");
        for (ReceiverEntry entry : new ArrayList<>(receivers.get("message_new_ticket"))) {
            if (entry.getReceiver() != null && entry.getReceiver() != page) {
                MessageCenter2.getInstance().unregisterAll(entry.getReceiver());
            }
        }
        // so do the push handlers that earlier jobs' starts registered (one start a process on a
        // phone): this start's, the newest, handles the push once, and its one tip request is
        // answered before the job ends
        Map<Integer, ?> handlers = ReflectionHelpers.<Map<Integer, Map<Integer, ?>>>getStaticField(TitanPushDispatcher.class, "pushHandlers").get(270007);
        int newest = Collections.max(handlers.keySet());
        for (int id : new ArrayList<>(handlers.keySet())) {
            if (id != newest) {
                TitanPushDispatcher.unregisterHandler(270007, id);
            }
        }
        assertTrue(TitanPushDispatcher.handleMessage(270007, new TitanPushMessage(270007, 1100, "m-3", "{}")));
        advanceUntil(() -> "1".equals(tickets.getText().toString()));
        assertEquals("1", tickets.getText().toString());
        assertEquals(1, station.calls("/post/ticket/tip"));
    }

    @Test
    public void authenticatesTheOwnerFromAWebPage() throws Exception {
        MainActivity main = station.home();
        // a web page opens the form by its route
        Router.build("auth_page").go(main);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started(main, AuthActivity.class.getName())).setup().get();
        ((EditText) auth.findViewById(R.id.et_input_name)).setText("Han Mei");
        ((EditText) auth.findViewById(R.id.et_input_id_num)).setText("110101199003071234");
        Thread.sleep(600);
        auth.findViewById(R.id.btn_submit).performClick();
        advanceUntil(auth::isFinishing);
        JsonObject owner = server.table("accounts").get(StationHome.MOBILE).getAsJsonObject("authentication");
        assertEquals("Han Mei", owner.get("user_name").getAsString());
        assertEquals("110101199003071234", owner.get("id_no").getAsString());
    }

    @Test
    public void badgesTheRuralHomesSendTab() throws Exception {
        RuralStation.signIn(server);
        MainActivity home = RuralStation.openHome();
        TextView badge = home.findViewById(R.id.tv_tab_num);
        advanceUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        assertEquals("2", badge.getText().toString());
    }

    /** Finds a view by its text in a view tree. */
    private static final class ViewGroupFinder {
        private final View root;

        ViewGroupFinder(View root) {
            this.root = root;
        }

        View text(String text) {
            return find(root, text);
        }

        private static View find(View v, String text) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
