package com.valdanor.station.station_package_common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.pop_repo.OutReturnActivity;
import com.valdanor.station.pop_repo.PopRepoActivity;
import com.valdanor.station.pop_repo.dialog.PopDialogFragment;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.PrinterBytes;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The parcel detail screen (PacketDetailActivity, opened with a "package_id"): a parcel scanned in
 * is shown with its waybill and pickup code and, while it is in the station, its edit, hand-out,
 * return and print buttons: edit opens the edit page, return the return page, print the printer list
 * (or prints on the connected printer) and hand-out the hand-out page, which takes the parcel; a
 * parcel handed out with its photo opens the image review with it.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDetailJobTest {

    private StationServer server;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = ApiBackend.start();
    }

    @After
    public void tearDown() {
        disconnectPrinter();
        ApiBackend.stop(server);
    }

    /** A printer connected over Bluetooth (Robolectric's socket), as the printer manager keeps it. */
    public static BluetoothSocket connectPrinter() throws IOException {
        BluetoothSocket socket = PrinterBytes.printerSocket();
        socket.connect();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        Shadows.shadowOf(device).setName("QR-386A");
        ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", device);
        return socket;
    }

    public static void disconnectPrinter() {
        PrinterSocketManager.getInstance().socket = null;
        ReflectionHelpers.setField(PrinterSocketManager.getInstance(), "device", null);
    }

    /** What the printer received, once a whole label (up to its PRINT) has arrived. */
    public static String printedLabel(BluetoothSocket printer) throws InterruptedException {
        StringBuilder printed = new StringBuilder();
        StationHome.advanceUntil(() -> {
            try {
                printed.append(new String(PrinterBytes.written(printer), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return printed.indexOf("PRINT 1") > 0;
        });
        return printed.toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The view's box on the screen. */
    private static android.graphics.Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The titles of the buttons the detail shows, in order. */
    private static List<String> titles(ViewGroup buttons) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // the row's space after its 更多 is no button
            titles.add(buttons.getChildAt(i) instanceof TextView ? ((TextView) buttons.getChildAt(i)).getText().toString() : "");
        }
        return titles;
    }

    /** Taps the detail's button with the title, past the app's 500 ms double-tap guard, and returns the screen it opens. */
    private static Intent tap(PacketDetailActivity detail, ViewGroup buttons, String title) throws InterruptedException {
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        buttons.getChildAt(titles(buttons).indexOf(title)).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(detail).getNextStartedActivity()) != null);
        assertTrue("nothing opened for " + title, next[0] != null);
        return next[0];
    }

    /** Picks the option at the index from the hand-out page's option sheet that the row opens. */
    private static void pick(android.support.v4.app.FragmentActivity page, int row, int index) throws InterruptedException {
        page.findViewById(row).performClick();
        PopDialogFragment[] sheet = new PopDialogFragment[1];
        waitFor(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof PopDialogFragment && ((PopDialogFragment) f).getDialog() != null) {
                    sheet[0] = (PopDialogFragment) f;
                }
            }
            return sheet[0] != null;
        });
        RecyclerView list = sheet[0].getDialog().findViewById(R.id.rv_pop_dialog);
        waitFor(() -> list.getChildCount() > index);
        list.getChildAt(index).performClick();
        for (int i = 0; i < 100 && sheet[0].isAdded(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void showsTheScannedParcel() throws Exception {
        Map<String, String> scanned = new HashMap<>();
        scanned.put("waybill_code", "YT3000001");
        scanned.put("mobile", "13800004321");
        scanned.put("customer_name", "Han Mei");
        scanned.put("shelf_number", "B2");
        scanned.put("pickup_code", "0031");
        scanned.put("type", "1");
        Object[] in = new Object[1];
        PushRequestService.createCabinetInNew(scanned, new JsonCallback<ScanInResultResponse>() {
            @Override
            public void onSuccess(int code, ScanInResultResponse data) {
                in[0] = data;
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                in[0] = errorMsg;
            }
        });
        waitFor(() -> in[0] != null);
        assertTrue(String.valueOf(in[0]), in[0] instanceof ScanInResultResponse);
        String packageId = server.table("packages").keySet().iterator().next();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class);
        intent.putExtra("package_id", packageId);
        PacketDetailActivity activity = Robolectric.buildActivity(PacketDetailActivity.class, intent).setup().get();
        TextView waybill = activity.findViewById(R.id.tv_waybill_code);
        TextView pickupCode = activity.findViewById(R.id.tv_pickup_code);
        waitFor(() -> "YT3000001".contentEquals(waybill.getText()));

        assertEquals("YT3000001", waybill.getText().toString());
        assertTrue(pickupCode.getText().toString().contains("0031"));

        // in the station: edit, hand out, return and print
        ViewGroup buttons = activity.findViewById(R.id.label_layout);
        waitFor(() -> buttons.getChildCount() == 4);
        assertEquals(Arrays.asList("修改", "出库", "退回", "打印"), titles(buttons));
        // 打印 with no printer connected offers the printer list; with one, the label is printed
        tapLabel(buttons, "打印");
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.valdanor.station.printer.dialog.PrinterListDialog && f.getView() != null));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.valdanor.station.printer.dialog.PrinterListDialog && f.getView() != null));
        BluetoothSocket printer = connectPrinter();
        tapLabel(buttons, "打印");
        String printed = printedLabel(printer);
        assertTrue(printed, printed.contains("\"YT3000001\""));
        disconnectPrinter();
        Intent edit = tap(activity, buttons, "修改");
        assertEquals(PacketEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(packageId, edit.getStringExtra("package_id"));
        assertEquals("YT3000001", edit.getStringExtra("wall_code"));
        Intent toReturn = tap(activity, buttons, "退回");
        assertEquals(OutReturnActivity.class.getName(), toReturn.getComponent().getClassName());
        assertEquals(packageId, toReturn.getStringExtra("id"));
        assertTrue(toReturn.getBooleanExtra("can_return", false));
        Intent handOut = tap(activity, buttons, "出库");
        assertEquals(PopRepoActivity.class.getName(), handOut.getComponent().getClassName());
        assertEquals(packageId, handOut.getStringExtra("id"));
        PopRepoActivity page = Robolectric.buildActivity(PopRepoActivity.class, handOut).setup().get();
        pick(page, R.id.reason_select, 1);
        pick(page, R.id.status_select, 0);
        Thread.sleep(600); // the confirm button ignores a second tap within 500 ms
        page.findViewById(R.id.tv_back).performClick();
        JsonObject parcel = server.table("packages").get(packageId);
        waitFor(() -> "returned".equals(parcel.get("status").getAsString()));
        assertEquals("returned", parcel.get("status").getAsString());

        // handed out with its photo (kept on the parcel as the hand-out's photo save keeps it): no
        // buttons, and its photo opens the image review
        JsonObject out = new JsonObject();
        out.addProperty("package_id", "YT3000002-id");
        out.addProperty("waybill_code", "YT3000002");
        out.addProperty("mobile", "13800004321");
        out.addProperty("status", "out");
        out.addProperty("image_name", "pop_YT3000002-id");
        out.addProperty("image_url", "https://files.example/pop_YT3000002.jpg");
        long outTime = new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 4, 15, 20, 30).getTimeInMillis();
        out.addProperty("out_time", outTime);
        server.table("packages").put("YT3000002-id", out);
        PacketDetailActivity outDetail = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "YT3000002-id")).setup().get();
        TextView photos = outDetail.findViewById(R.id.tv_opera_image_count);
        waitFor(() -> "照片1".contentEquals(photos.getText()));
        assertEquals("照片1", photos.getText().toString());
        ViewGroup outButtons = outDetail.findViewById(R.id.label_layout);
        waitFor(() -> outButtons.getChildCount() == 2);
        assertEquals(Arrays.asList("重新入库", "撤回出库"), titles(outButtons));
        Thread.sleep(600);
        photos.performClick();
        Intent[] review = new Intent[1];
        waitFor(() -> (review[0] = Shadows.shadowOf(outDetail).getNextStartedActivity()) != null);
        assertEquals(ImageReviewActivity.class.getName(), review[0].getComponent().getClassName());
        List<RecordListResponse.SignRecord> shown = ((RecordListResponse) review[0].getSerializableExtra("pic_response")).getResultList();
        assertEquals(1, shown.size());
        assertEquals("https://files.example/pop_YT3000002.jpg", shown.get(0).getImageUrl());
        assertEquals("YT3000002", shown.get(0).getWaybillCode());
        // the review shows when the photo was taken: the hand-out's time
        ImageReviewActivity reviewPage = Robolectric.buildActivity(ImageReviewActivity.class, review[0]).setup().get();
        assertEquals("2026-03-04 15:20:30", ((TextView) reviewPage.findViewById(R.id.tv_date)).getText().toString());

        // the trace tab: its scan-in and hand-out
        out.addProperty("in_time", outTime - 3600000L);
        out.addProperty("shelf_number", "B2");
        outDetail.findViewById(R.id.packet_detail_tab_second).performClick();
        RecyclerView trace = outDetail.findViewById(R.id.rv_express_list);
        waitFor(() -> trace.getAdapter() != null && trace.getAdapter().getItemCount() == 2);
        assertEquals(2, trace.getAdapter().getItemCount());

        // putting it back in, confirmed: the parcel is in the station again
        Thread.sleep(600);
        outButtons.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment)
                outDetail.getSupportFragmentManager().findFragmentByTag("CheckPushDialog");
        Thread.sleep(600); // the dialog's confirm ignores a tap within 500 ms of the last
        confirm.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        waitFor(() -> "in".equals(out.get("status").getAsString()));
        assertEquals("in", out.get("status").getAsString());
    }

    /** Taps the detail's button with the title, in its row or under its 更多, past the 500 ms double-tap guard. */
    private static void tapLabel(ViewGroup buttons, String title) throws InterruptedException {
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        if (titles(buttons).contains(title)) {
            buttons.getChildAt(titles(buttons).indexOf(title)).performClick();
            return;
        }
        buttons.getChildAt(titles(buttons).indexOf("更多")).performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> more = new ArrayList<>();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(more, title, View.FIND_VIEWS_WITH_TEXT);
        Thread.sleep(600);
        more.get(0).performClick();
    }

    @Test
    public void buttonsOfTheParcelsStateActOnIt() throws Exception {
        // kept 4 days, with an address, called back by its carrier
        JsonObject parcel = new JsonObject();
        parcel.addProperty("package_id", "YT3000006-id");
        parcel.addProperty("waybill_code", "YT3000006");
        parcel.addProperty("mobile", "13800004321");
        parcel.addProperty("pickup_code", "0036");
        parcel.addProperty("shelf_number", "B2");
        parcel.addProperty("status", "in");
        parcel.addProperty("in_time", System.currentTimeMillis() - 4 * 86400000L);
        parcel.addProperty("address", "Room 6, Block 1");
        parcel.addProperty("intercepted", true);
        server.table("packages").put("YT3000006-id", parcel);
        PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "YT3000006-id")).setup().get();
        ViewGroup buttons = detail.findViewById(R.id.label_layout);
        waitFor(() -> titles(buttons).contains("送货上门"));

        // 送货上门 (change/delivery): it goes to the addressee's door
        tapLabel(buttons, "送货上门");
        waitFor(() -> parcel.has("delivery") && !titles(buttons).contains("送货上门") && titles(buttons).contains("代签"));
        assertEquals("home", parcel.get("delivery").getAsString());

        // 代签 (change/sign): signed for the addressee by the station, it is out
        tapLabel(buttons, "代签");
        waitFor(() -> titles(buttons).contains("撤回出库"));
        assertEquals("out", parcel.get("status").getAsString());
        assertEquals("代签", parcel.get("signer").getAsString());

        // 撤回出库 (package/change): the hand-out taken back, it is in again
        tapLabel(buttons, "撤回出库");
        waitFor(() -> titles(buttons).contains("确认退回"));
        assertEquals("in", parcel.get("status").getAsString());

        // 确认退回 (cabinet/out/return/confirm): its carrier took it back
        tapLabel(buttons, "确认退回");
        waitFor(() -> titles(buttons).equals(Arrays.asList("重新入库")));
        assertEquals("returned", parcel.get("status").getAsString());

        // waiting for contact (status 60): its 退回 is the waiting parcel's return (communicated/in, type 3)
        parcel.addProperty("status", "communicate");
        parcel.remove("intercepted");
        PacketDetailActivity waiting = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "YT3000006-id")).setup().get();
        ViewGroup waitingButtons = waiting.findViewById(R.id.label_layout);
        waitFor(() -> titles(waitingButtons).contains("入库"));
        tapLabel(waitingButtons, "退回");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(waiting).getNextStartedActivity()) != null);
        assertEquals(OutReturnActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("need_communicate", false));
        OutReturnActivity page = Robolectric.buildActivity(OutReturnActivity.class, next[0]).setup().get();
        pick(page, R.id.group_reason, 1);
        pick(page, R.id.wrong_return, 0);
        Thread.sleep(600);
        page.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "returned".equals(parcel.get("status").getAsString()));
        assertEquals("returned", parcel.get("status").getAsString());
        assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("/api/orion/op/communicated/in")));
    }

    @Test
    public void putsTheParcelOnAStripAndTakesItOff() throws Exception {
        JsonObject parcel = new JsonObject();
        parcel.addProperty("package_id", "YT3000004-id");
        parcel.addProperty("waybill_code", "YT3000004");
        parcel.addProperty("mobile", "13800004321");
        parcel.addProperty("pickup_code", "0034");
        parcel.addProperty("shelf_number", "B2");
        parcel.addProperty("status", "in");
        server.table("packages").put("YT3000004-id", parcel);
        JsonObject strip = new JsonObject();
        strip.addProperty("device_sn", "LS0009");
        strip.addProperty("bound", true);
        server.table("light_devices").put("LS0009", strip);
        PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "YT3000004-id")).setup().get();
        ViewGroup buttons = detail.findViewById(R.id.label_layout);
        waitFor(() -> titles(buttons).contains("更多"));


        // 绑定灯条 (under 更多, before 打印) opens the scanner; the strip it reads carries the parcel
        tapLabel(buttons, "绑定灯条");
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = Shadows.shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1600, scan.requestCode);
        Shadows.shadowOf(detail).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("light_sn", "LS0009"));
        waitFor(() -> parcel.has("light_sn"));
        assertEquals("LS0009", parcel.get("light_sn").getAsString());

        // the refreshed detail offers 解绑灯条 (under 更多, past the row's width); confirmed, the
        // parcel leaves the strip
        waitFor(() -> titles(buttons).contains("亮灯"));
        Thread.sleep(600);
        buttons.getChildAt(titles(buttons).indexOf("更多")).performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> unbind = new ArrayList<>();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(unbind, "解绑灯条", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, unbind.size());
        Thread.sleep(600);
        unbind.get(0).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("StationMoveDialog");
        Thread.sleep(600);
        confirm.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        waitFor(() -> !parcel.has("light_sn"));
        assertTrue(!parcel.has("light_sn"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handedOutParcelShowsItsPickerMobileAndTakesAnIdentityFeedback() throws Exception {
        JsonObject out = new JsonObject();
        out.addProperty("package_id", "YT3000005-id");
        out.addProperty("waybill_code", "YT3000005");
        out.addProperty("mobile", "13800004321");
        out.addProperty("shelf_number", "B2");
        out.addProperty("status", "out");
        out.addProperty("out_time", System.currentTimeMillis());
        server.table("packages").put("YT3000005-id", out);
        PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PacketDetailActivity.class).putExtra("package_id", "YT3000005-id")).setup().get();

        // the operation log's hand-out shows the picker's mobile masked; tapped, the mobile record shows it
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            detail.getWindow().getDecorView().findViewsWithText(found, "取件人手机号", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty() && found.get(0).isShown();
        });
        assertEquals("取件人手机号 138****4321", ((TextView) found.get(0)).getText().toString());
        Thread.sleep(600);
        found.get(0).performClick();
        com.valdanor.station.biztools.packetDetail.MobileRecordDialog[] record = new com.valdanor.station.biztools.packetDetail.MobileRecordDialog[1];
        waitFor(() -> {
            for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.valdanor.station.biztools.packetDetail.MobileRecordDialog && f.getView() != null) {
                    record[0] = (com.valdanor.station.biztools.packetDetail.MobileRecordDialog) f;
                }
            }
            return record[0] != null;
        });
        assertEquals("138****4321", ((TextView) record[0].getView().findViewById(R.id.tv_protect_mobile)).getText().toString());
        // its call button says 拨打电话 and its close is a finger's size (40 dp or more)
        TextView dial = record[0].getView().findViewById(R.id.tv_dial_protect_mobile);
        View close = record[0].getView().findViewById(R.id.iv_close_protect_mobile_dialog);
        float dp = close.getResources().getDisplayMetrics().density;
        assertEquals("拨打电话 true", dial.getText() + " " + (Math.min(close.getWidth(), close.getHeight()) >= 40 * dp));
        // in a phone's window its hint keeps clear of the close, its words whole
        View window = record[0].getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        TextView hint = record[0].getView().findViewById(R.id.tv_mobile_hint);
        android.graphics.Rect hintBox = onScreen(hint);
        android.graphics.Rect closeBox = onScreen(close);
        android.text.Layout words = hint.getLayout();
        assertEquals(hint.getText() + " " + hintBox + " clear of the close " + closeBox + ", 0 cut",
                hint.getText() + " " + hintBox + (android.graphics.Rect.intersects(hintBox, closeBox) ? " under" : " clear of") + " the close " + closeBox + ", "
                        + (words.getEllipsisCount(words.getLineCount() - 1) + (words.getHeight() > hint.getHeight() - hint.getTotalPaddingTop() - hint.getTotalPaddingBottom() ? 1 : 0)) + " cut");

        // its 反馈 link, confirmed, reports the picker can't be reached
        TextView feedback = record[0].getView().findViewById(R.id.tv_identity_feedback);
        android.text.Spanned text = (android.text.Spanned) feedback.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(feedback);
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment confirm = (android.support.v4.app.DialogFragment)
                detail.getSupportFragmentManager().findFragmentByTag("feedbackDialog");
        Thread.sleep(600);
        confirm.getDialog().findViewById(R.id.tv_normal_confirm).performClick();
        waitFor(() -> "已反馈无法联系取件人".contentEquals(feedback.getText()));
        assertEquals("2", out.get("identity_feedback").getAsString());
        assertEquals("已反馈无法联系取件人", feedback.getText().toString());

        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }

        // a double tap on 拨打电话 places one call
        Thread.sleep(600);
        dial.performClick();
        dial.performClick();
        ShadowLooper.idleMainLooper();
        int dials = 0;
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_DIAL.equals(started.getAction())) {
                dials++;
            }
        }
        assertEquals(1, dials);
    }
}
