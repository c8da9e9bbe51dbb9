package com.valdanor.station.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Work orders: the reply page, opened by its route, posts a typed reply onto the ticket; the
 * handling page lists the ticket's reply templates, and the closing one, with a reason picked for
 * its field, closes the ticket with that reason. A ticket with the complainant's mobile asks to
 * call them first; a return appeal's form follows its type; a new tracking number names its
 * carrier among those the station sends with. A photo taken for a reply goes up under the work
 * orders' upload tag and is filed with the reply; so is a short video recorded as evidence.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiBackend.start();
        ApiBackend.stationAccount(server, "7601", "13800000601", "s3cret", "Order Station", "ST601");
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticket_no", "T100");
        ticket.addProperty("status", "open");
        server.table("tickets").put("T100", ticket);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        ApiBackend.stop(server);
        // the file provider keeps the roots of its first use, and each test has its own data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void signIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_mobile)).setText("13800000601");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("s3cret");
        login.findViewById(R.id.tv_btn_login).performClick();
        ApiBackend.await(login::isFinishing, 30000);
    }

    private Intent open(String url, Class<?> screen) {
        RouteNavigator.getInstance().navigateByUrl(RuntimeEnvironment.getApplication(), url);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void repliesToTheTicket() throws InterruptedException {
        signIn();
        Intent intent = open("work_order_reply?ticketNo=T100&pageType=1&ticketType=2", WorkOrderActivity.class);
        WorkOrderActivity page = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().visible().get();
        assertEquals("工单回复", ((TextView) page.findViewById(R.id.toast_headable_title)).getText().toString());

        ((EditText) page.findViewById(R.id.wo_content_input)).setText("已联系用户，明天送达");
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        page.findViewById(R.id.wo_submit_button).performClick();
        JsonObject ticket = server.table("tickets").get("T100");
        ApiBackend.await(() -> "replied".equals(ticket.get("status").getAsString()), 10000);

        assertEquals("replied", ticket.get("status").getAsString());
        JsonObject reply = ticket.getAsJsonArray("replies").get(0).getAsJsonObject();
        assertEquals("reply", reply.get("kind").getAsString());
        assertEquals("已联系用户，明天送达", reply.get("content").getAsString());
        assertEquals("7601", reply.get("uid").getAsString());

        // in a phone's window, by finger: the 调整营业时间 template, its hours turned to 09:00 and 18:00 on the picker's wheels
        JsonObject hours = new JsonObject();
        hours.addProperty("type", 5);
        hours.addProperty("fill", "营业时间");
        hours.addProperty("default_fill", "08:00-17:00");
        template(3, "调整营业时间", "营业时间改为$1", false, hours);
        WorkOrderActivity again = Robolectric.buildActivity(WorkOrderActivity.class,
                open("work_order_reply?ticketNo=T100&pageType=1&ticketType=2", WorkOrderActivity.class)).setup().visible().get();
        View window = again.getWindow().getDecorView();
        ApiBackend.await(() -> again.findViewById(R.id.wo_template_row).getVisibility() == View.VISIBLE, 10000);
        layOut(window);
        StationHome.fingerTap(window, again.findViewById(R.id.wo_template_row));
        View offeredWindow = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("WorkOrderActivity")).getDialog().getWindow().getDecorView();
        layOut(offeredWindow);
        StationHome.fingerTap(offeredWindow, ((RecyclerView) offeredWindow.findViewById(R.id.recycler_templates)).getChildAt(0));
        layOut(window);
        StationHome.fingerTap(window, again.findViewById(R.id.wo_time_range_row));
        ViewGroup wheels = again.findViewById(R.id.timepicker);
        for (int hour : new int[]{9, 18}) {
            for (int i : new int[]{3, 4}) {
                ReflectionHelpers.callInstanceMethod(wheels.getChildAt(i), "setValueInternal",
                        ReflectionHelpers.ClassParameter.from(int.class, i == 3 ? hour : 0), ReflectionHelpers.ClassParameter.from(boolean.class, true));
            }
            layOut(window);
            StationHome.fingerTap(window, ((View) wheels.getParent()).findViewById(R.id.tv_right));
        }
        layOut(window);
        Thread.sleep(600);
        StationHome.fingerTap(window, again.findViewById(R.id.wo_submit_button));
        ApiBackend.await(() -> ticket.getAsJsonArray("replies").size() == 2, 10000);
        assertEquals("营业时间改为09:00 - 18:00", ticket.getAsJsonArray("replies").get(1).getAsJsonObject().get("content").getAsString());
    }

    /** The window laid out as a phone's (411 x 891 dp at 420 dpi). */
    private static void layOut(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
    }

    @Test
    public void listsTheTemplatesAndClosesWithAReason() throws InterruptedException {
        template(1, "已联系用户", "已联系用户，用户表示满意", false, null);
        JsonObject reasonField = new JsonObject();
        reasonField.addProperty("type", 2);
        reasonField.addProperty("fill", "关闭原因");
        reasonField.addProperty("options", "用户已取件|包裹已退回");
        template(2, "关闭工单", "关闭工单，原因：$1", true, reasonField);
        signIn();

        Intent intent = open("work_order_management?ticketNo=T100&pageType=1", WorkOrderManagement.class);
        WorkOrderManagement page = Robolectric.buildActivity(WorkOrderManagement.class, intent).setup().visible().get();
        // the templates are offered in the picker once they are in
        ApiBackend.await(() -> {
            if (dialog(page, R.id.recycler_view) != null) {
                return true;
            }
            page.findViewById(R.id.wom_template_view).performClick();
            return false;
        }, 10000);
        RecyclerView templates = dialog(page, R.id.recycler_view);
        ApiBackend.await(() -> templates.getChildCount() == 2, 5000);
        assertEquals("已联系用户", ((TextView) templates.getChildAt(0).findViewById(R.id.text_value)).getText().toString());
        Thread.sleep(600);
        templates.getChildAt(1).performClick();
        assertEquals("关闭工单，原因：【关闭原因】", ((TextView) page.findViewById(R.id.wom_content_text)).getText().toString());

        // the reason's field offers its options
        RecyclerView fields = page.findViewById(R.id.wom_fill_recycler);
        ApiBackend.await(() -> fields.getChildCount() == 1, 5000);
        fields.getChildAt(0).findViewById(R.id.wom_select_text).performClick();
        ApiBackend.await(() -> dialog(page, R.id.recycler_view) != null
                && dialog(page, R.id.recycler_view).getChildCount() == 2, 5000);
        Thread.sleep(600);
        dialog(page, R.id.recycler_view).getChildAt(0).performClick();

        Thread.sleep(600);
        page.findViewById(R.id.wo_submit_button).performClick();
        JsonObject ticket = server.table("tickets").get("T100");
        ApiBackend.await(() -> ticket.has("close_reason"), 10000);
        assertEquals("用户已取件", ticket.get("close_reason").getAsString());
        assertEquals("2", ticket.getAsJsonArray("replies").get(0).getAsJsonObject().get("template_id").getAsString());
    }

    @Test
    public void aPrefilledPhoneStaysValidWhenFieldsFollowIt() throws InterruptedException {
        JsonObject phone = new JsonObject();
        phone.addProperty("type", 4);
        phone.addProperty("fill", "联系电话");
        phone.addProperty("default_padding", "13912345678");
        template(1, "已联系用户", "已联系用户$1，结果：$2", false, phone);
        JsonObject result = new JsonObject();
        result.addProperty("type", 2);
        result.addProperty("fill", "处理结果");
        result.addProperty("options", "用户已取件|包裹已退回");
        server.table("ticket_templates").get("1").getAsJsonArray("fill_list").add(result);
        signIn();

        Intent intent = open("work_order_management?ticketNo=T100&pageType=1", WorkOrderManagement.class);
        WorkOrderManagement page = Robolectric.buildActivity(WorkOrderManagement.class, intent).setup().visible().get();
        // the only template is taken at once, its phone field filled from the template
        RecyclerView fields = page.findViewById(R.id.wom_fill_recycler);
        ApiBackend.await(() -> fields.getChildCount() == 2, 60000);
        fields.getChildAt(1).findViewById(R.id.wom_select_text).performClick();
        ApiBackend.await(() -> dialog(page, R.id.recycler_view) != null
                && dialog(page, R.id.recycler_view).getChildCount() == 2, 60000);
        Thread.sleep(600);
        dialog(page, R.id.recycler_view).getChildAt(0).performClick();

        Thread.sleep(600);
        page.findViewById(R.id.wo_submit_button).performClick();
        JsonObject ticket = server.table("tickets").get("T100");
        ApiBackend.await(() -> ticket.has("replies"), 60000);
        assertEquals("replied", ticket.get("status").getAsString());
    }

    @Test
    public void anAppealOpenedWithoutAPageTypeIsFiled() throws InterruptedException {
        signIn();
        Intent intent = open("work_order_reply?ticketNo=T100", WorkOrderActivity.class);
        WorkOrderActivity page = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().visible().get();
        assertEquals("工单申诉", ((TextView) page.findViewById(R.id.toast_headable_title)).getText().toString());

        ((EditText) page.findViewById(R.id.wo_content_input)).setText("用户未收到包裹");
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        page.findViewById(R.id.wo_submit_button).performClick();
        JsonObject ticket = server.table("tickets").get("T100");
        ApiBackend.await(() -> ticket.has("replies"), 60000);
        assertEquals("appeal", ticket.getAsJsonArray("replies").get(0).getAsJsonObject().get("kind").getAsString());
    }

    @Test
    public void asksToCallTheComplainantFirst() throws InterruptedException {
        server.table("tickets").get("T100").addProperty("complaint_mobile", "13912345678");
        signIn();
        Intent intent = open("work_order_management?ticketNo=T100&pageType=1", WorkOrderManagement.class);
        WorkOrderManagement page = Robolectric.buildActivity(WorkOrderManagement.class, intent).setup().visible().get();
        ApiBackend.await(() -> remindMessage(page) != null, 10000);
        assertTrue(remindMessage(page), remindMessage(page).contains("13912345678"));
    }

    @Test
    public void aReturnAppealAsksForWhatItsTypeNeeds() throws InterruptedException {
        JsonObject form = new JsonObject();
        form.addProperty("need_words", true);
        form.addProperty("need_attachments", false);
        form.addProperty("words_limited", 120);
        server.table("appeal_templates").put("201", form);
        signIn();
        Intent intent = open("work_order_reply?ticketNo=T100&pageType=4&returnTicketAppealTypeCode=201&returnTicketAppealTypeDesc=拒收申诉",
                WorkOrderActivity.class);
        WorkOrderActivity page = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().visible().get();
        TextView count = page.findViewById(R.id.wo_char_count_text);
        ApiBackend.await(() -> "0/120".contentEquals(count.getText()), 10000);
        assertEquals("0/120", count.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.wo_appeal_row_one).getVisibility());
    }

    @Test
    public void aNewTrackingNumberNamesItsCarrier() throws InterruptedException {
        ship(1, "圆通速递", "YTO", "YT");
        ship(2, "中通快递", "ZTO", "ZT");
        signIn();
        Intent intent = open("work_order_reply?ticketNo=T100&pageType=1&appealTypeCode=104&appealTypeName=更换物流", WorkOrderActivity.class);
        WorkOrderActivity page = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().visible().get();
        EditText number = page.findViewById(R.id.wo_new_waybill_input);
        TextView carrier = page.findViewById(R.id.wo_selected_ship_text);
        // the number is looked up once the carriers are in: typed again until it is
        long[] typed = {0};
        ApiBackend.await(() -> {
            if (System.currentTimeMillis() - typed[0] > 500) {
                typed[0] = System.currentTimeMillis();
                number.setText("ZT7700112233");
            }
            return "中通快递".contentEquals(carrier.getText());
        }, 10000);
        assertEquals("中通快递", carrier.getText().toString());

        // laid out in a phone's window, a finger on the carrier's name taps its row: the carrier list opens
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        int[] at = new int[2];
        carrier.getLocationInWindow(at);
        float x = at[0] + carrier.getWidth() / 2f, y = at[1] + carrier.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        assertNotNull("the tap opened no carrier list", page.getSupportFragmentManager().findFragmentByTag("ShipSelectDialog"));
    }

    @Test
    public void aReplyCarriesThePhotoTakenForIt() throws Exception {
        signIn();
        // uploads reach their hosts over https: the API host setting names the stand-in's TLS listener
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        // the phone's part: a camera app, and the camera and storage granted
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Intent intent = open("work_order_reply?ticketNo=T100&pageType=1&ticketType=2", WorkOrderActivity.class);
        WorkOrderActivity page = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().visible().get();

        RecyclerView photos = page.findViewById(R.id.wo_photo_grid);
        Thread.sleep(600); // taps closer than 500 ms are dropped (ClickThrottle)
        photos.getChildAt(0).findViewById(R.id.feedback_camera_layout).performClick();
        Intent shot = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write("a torn parcel".getBytes(StandardCharsets.UTF_8));
        }
        Shadows.shadowOf(page).receiveResult(shot, Activity.RESULT_OK, new Intent());
        assertTrue("the photo was not uploaded", ApiBackend.awaitLog("上传成功", 30000));

        ((EditText) page.findViewById(R.id.wo_content_input)).setText("包裹破损，见照片");
        Thread.sleep(600);
        page.findViewById(R.id.wo_submit_button).performClick();
        JsonObject ticket = server.table("tickets").get("T100");
        ApiBackend.await(() -> ticket.has("replies"), 10000);
        String url = ticket.getAsJsonArray("replies").get(0).getAsJsonObject().getAsJsonArray("image_urls").get(0).getAsString();
        assertTrue(url, server.files().containsKey(url.substring((server.baseUrl() + "/files/").length())));
    }

    @Test
    public void aShortVideoGoesUpAsEvidence() throws Exception {
        template(1, "已联系用户", "已联系用户，用户表示满意", false, null);
        signIn();
        ServiceEnv.startupSwitch.putString("api_base_url", "https://" + server.startTls());
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Intent intent = open("work_order_management?ticketNo=T100&pageType=1", WorkOrderManagement.class);
        WorkOrderManagement page = Robolectric.buildActivity(WorkOrderManagement.class, intent).setup().visible().get();
        // a 1 MiB video recorded as evidence goes up in one request (under the split size)
        Thread.sleep(600);
        ((RecyclerView) page.findViewById(R.id.wo_photo_grid)).getChildAt(0).findViewById(R.id.feedback_camera_layout).performClick();
        Intent record = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        byte[] video = new byte[1 << 20];
        try (OutputStream out = app.getContentResolver().openOutputStream(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(video);
        }
        Shadows.shadowOf(page).receiveResult(record, Activity.RESULT_OK, new Intent());
        assertTrue("the video was not uploaded", ApiBackend.awaitLog("视频上传成功", 60000));

        // the one template is taken as it comes (the button then submits); the reply carries the video
        ApiBackend.await(() -> page.findViewById(R.id.wo_submit_button).hasOnClickListeners(), 60000);
        Thread.sleep(600);
        page.findViewById(R.id.wo_submit_button).performClick();
        JsonObject ticket = server.table("tickets").get("T100");
        ApiBackend.await(() -> ticket.has("replies"), 60000);
        String url = ticket.getAsJsonArray("replies").get(0).getAsJsonObject().getAsJsonArray("image_urls").get(0).getAsString();
        assertEquals(video.length, server.files().get(url.substring((server.baseUrl() + "/files/").length())).length);
    }

    private void ship(int id, String name, String code, String prefix) {
        JsonObject ship = new JsonObject();
        ship.addProperty("ship_id", id);
        ship.addProperty("ship_name", name);
        ship.addProperty("ship_code", code);
        ship.addProperty("waybill_prefix", prefix);
        server.table("delivery_ships").put(String.valueOf(id), ship);
    }

    /** The message of the call reminder showing on the page, or null. */
    private static String remindMessage(FragmentActivity page) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof StandardNormalDialog && f.getView() != null) {
                return ((TextView) f.getView().findViewById(R.id.tv_message)).getText().toString();
            }
        }
        return null;
    }

    private void template(int id, String type, String content, boolean closes, JsonObject field) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("type", type);
        t.addProperty("content", content);
        t.addProperty("closes", closes);
        JsonArray fills = new JsonArray();
        if (field != null) {
            fills.add(field);
        }
        t.add("fill_list", fills);
        server.table("ticket_templates").put(String.valueOf(id), t);
    }

    /** The list of the dialog showing on the page, or null. */
    private static RecyclerView dialog(FragmentActivity page, int listId) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded() && f.getView() != null && f.getView().findViewById(listId) != null) {
                return f.getView().findViewById(listId);
            }
        }
        return null;
    }
}
