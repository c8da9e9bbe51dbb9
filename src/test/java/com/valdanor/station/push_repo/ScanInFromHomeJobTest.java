package com.valdanor.station.push_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.PartialEditableEditText;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.multi_result.MultiResultLayer;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.scan_component.multiOcrCode.MultiCodeLayer;
import com.valdanor.station.stub.ConfigValues;
import com.valdanor.station.stub.PrinterBytes;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.dialog.StandardToastDialog;
import com.valdanor.station.uikit.dialog.WpListDialog;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Scan-in from the home screen (入库): the station's settings let it open; on a station that holds a
 * parcel, in a phone's window a waybill read by the camera is seen and is stored with the shelf and
 * mobile a finger types and a finger on 确认入库. Each parcel's mobile
 * brings its addressee's name, its shelf assigns the pickup code, and the parcel, once in, prints
 * its label to the connected printer; a one-part shelf typed after the waybill gets its code too.
 * The carrier picked brings its courier and stays with the waybill; four digits of a mobile list
 * the addressees they name; a courier whose balance is used up brings a parcel in once arrears are
 * allowed for the day. An offline courier of a carrier the station settles online brings the
 * settlement toast, whose button turns the carrier's online settlement off and brings the parcel in;
 * a courier with a failed payment is refused, and the details open the bill's page; one whose bill
 * may be settled offline goes in once the station turns it to offline settlement. A label read with
 * two mobiles brings the several-results layer over the sheet: a finger picks the second mobile and
 * 确认选择, and the parcel goes in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInFromHomeJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        AppInfo.isPda = false;
        station.stop();
    }

    private void scanIn(PushRepoActivity page, String waybill, String mobile) throws InterruptedException {
        long assigned = station.calls("/api/orion/op/pickup/v2");
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("A1");
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText(waybill);
        ((TextView) page.findViewById(R.id.tv_select_michan_name)).setText("Express");
        ((EditTextWithDelete) page.findViewById(R.id.et_phone_input)).setText(mobile);
        advanceUntil(() -> station.calls("/api/orion/op/pickup/v2") > assigned);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Li Lei", ((TextView) page.findViewById(R.id.remark_editText1)).getText().toString());
        EditTextWithDelete waybillInput = page.findViewById(R.id.et_waybill);
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        // stored, the page clears the waybill for the next parcel
        advanceUntil(() -> station.parcel(waybill) != null && waybillInput.getCurrentText().isEmpty());
        assertNotNull(waybill, station.parcel(waybill));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void scannedInParcelsGetPickupCodesAndPrintTheirLabels() throws Exception {
        // the station already holds a parcel, on shelf C4: the pre-check names that shelf
        JsonObject held = new JsonObject();
        held.addProperty("package_id", "JT5000000-id");
        held.addProperty("waybill_code", "JT5000000");
        held.addProperty("mobile", "13900001111");
        held.addProperty("wp_code", "JT");
        held.addProperty("wp_name", "Jitu");
        held.addProperty("shelf_number", "C4");
        held.addProperty("status", "in");
        held.addProperty("in_time", System.currentTimeMillis() - 3600000L);
        station.server.table("packages").put("JT5000000-id", held);
        MainActivity main = station.home();
        BluetoothSocket printer = Shadow.newInstanceOf(BluetoothSocket.class);
        PrinterSocketManager.getInstance().socket = printer;
        JsonObject yunda = new JsonObject();
        yunda.addProperty("wp_code", "YD");
        yunda.addProperty("wp_name", "Yunda");
        station.server.table("carriers").put("YD", yunda);
        JsonObject zhongtong = new JsonObject();
        zhongtong.addProperty("wp_code", "ZT");
        zhongtong.addProperty("wp_name", "Zhongtong");
        station.server.table("carriers").put("ZT", zhongtong);
        JsonObject shentong = new JsonObject();
        shentong.addProperty("wp_code", "ST");
        shentong.addProperty("wp_name", "Shentong");
        station.server.table("carriers").put("ST", shentong);
        JsonObject wang = new JsonObject();
        wang.addProperty("courier_id", 31);
        wang.addProperty("courier_name", "Wang Wu");
        wang.addProperty("wp_code", "YD");
        wang.addProperty("balance", 0);
        station.server.table("couriers").put("31", wang);
        JsonObject known = new JsonObject();
        known.addProperty("mobile", "13900001234");
        known.addProperty("customer_name", "Li Lei");
        station.server.table("customers").put("13900001234", known);

        PushRepoActivity page = StationHome.open(main, R.id.ll_item_ruku, PushRepoActivity.class);
        // laid out in a phone's window, the toggle's 送货上门 half has room for a finger
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        View sendHome = page.findViewById(R.id.iv_check_bot2);
        assertTrue(sendHome.getWidth() + "x" + sendHome.getHeight(), sendHome.getWidth() > 0 && sendHome.getHeight() > 0);

        // in a phone's window a waybill read by the camera is seen; the shelf field is empty (a read
        // shelf label is not taken while the pre-check names a shelf), so a finger types the shelf
        // and the mobile, and a finger on 确认入库 stores the parcel
        page.getResult(StationHome.read("JT5000001"));
        EditTextWithDelete read = page.findViewById(R.id.et_waybill);
        advanceUntil(() -> "JT5000001".equals(read.getCurrentText()) && "Jitu".contentEquals(((TextView) page.findViewById(R.id.tv_select_michan_name)).getText()));
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        Rect at = new Rect();
        assertTrue("the read waybill is not seen: '" + read.getEditText().getText() + "' " + read.getEditText().getWidth() + "x" + read.getEditText().getHeight(),
                "JT5000001".contentEquals(read.getEditText().getText()) && read.getEditText().getWidth() > 0 && read.getEditText().getGlobalVisibleRect(at));
        StationKeyboardEditText shelf = page.findViewById(R.id.phone_editText);
        StationHome.fingerTap(window, shelf);
        assertTrue("a finger on the shelf field does not focus it: " + shelf.getWidth() + "x" + shelf.getHeight(), shelf.isFocused());
        PartialEditableEditText heldCode = page.findViewById(R.id.delete_partial_editText);
        shelf.onCreateInputConnection(new EditorInfo()).commitText("C4", 1);
        advanceUntil(() -> "C4-".contentEquals(heldCode.getSolidPart().getText()) && heldCode.getStationKeyboardEditText().length() > 0);
        EditTextWithDelete typedMobile = page.findViewById(R.id.et_phone_input);
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        StationHome.fingerTap(window, typedMobile);
        assertTrue("a finger on the mobile field does not focus it", typedMobile.getEditText().isFocused());
        long asked = station.calls("/api/orion/op/customer/mobile");
        typedMobile.getEditText().onCreateInputConnection(new EditorInfo()).commitText("13900004321", 1);
        advanceUntil(() -> station.calls("/api/orion/op/customer/mobile") > asked);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        StationHome.fingerTap(window, page.findViewById(R.id.confirm_SwipeButton));
        advanceUntil(() -> station.parcel("JT5000001") != null && read.getCurrentText().isEmpty());
        assertNotNull("a finger on 确认入库 stored no parcel", station.parcel("JT5000001"));
        assertEquals("C4", station.parcel("JT5000001").get("shelf_number").getAsString());
        assertEquals("13900004321", station.parcel("JT5000001").get("mobile").getAsString());

        scanIn(page, "YT3000001", "13900001234");
        scanIn(page, "YT3000002", "13900001234");

        assertEquals("A1-0001", station.parcel("YT3000001").get("pickup_code").getAsString());
        assertEquals("A1-0002", station.parcel("YT3000002").get("pickup_code").getAsString());
        StringBuilder printed = new StringBuilder();
        advanceUntil(() -> {
            try {
                printed.append(new String(PrinterBytes.written(printer), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return printed.indexOf("PRINT 1", Math.max(0, printed.indexOf("A1-0002"))) > 0;
        });
        assertTrue(printed.toString(), printed.indexOf("\"A1-0001\"") > 0 && printed.indexOf("\"A1-0002\"") > 0);
        assertTrue(printed.toString(), printed.indexOf("\"YT3000002\"") > 0);

        // a one-part shelf typed after the waybill gets its pickup code
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText("YT3000011");
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("B7");
        PartialEditableEditText code = page.findViewById(R.id.delete_partial_editText);
        advanceUntil(() -> "B7-".contentEquals(code.getSolidPart().getText()));
        assertEquals("B7-0001", code.getSolidPart().getText() + "" + code.getStationKeyboardEditText().getText());

        // the carrier picked for the waybill brings its courier, and the waybill keeps the carrier
        Thread.sleep(600);
        page.findViewById(R.id.rl_select_wp).performClick();
        WpListDialog[] carriers = new WpListDialog[1];
        advanceUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof WpListDialog && f.getView() != null) {
                    carriers[0] = (WpListDialog) f;
                }
            }
            return carriers[0] != null;
        });
        Thread.sleep(600);
        row(carriers[0].getView().findViewById(R.id.wp_recycler), "Yunda").performClick();
        assertEquals("Yunda", ((TextView) page.findViewById(R.id.tv_select_michan_name)).getText().toString());
        TextView courier = page.findViewById(R.id.tv_select_michan_guogang);
        advanceUntil(() -> "Wang Wu".contentEquals(courier.getText()) && station.server.table("prepared_carriers").containsKey("YT3000011"));
        assertEquals("Wang Wu", courier.getText().toString());
        assertEquals("YD", station.server.table("prepared_carriers").get("YT3000011").get("wp_code").getAsString());

        // four digits of a mobile list the addressees they name; the one picked fills the field
        EditTextWithDelete phone = page.findViewById(R.id.et_phone_input);
        phone.setText("1234");
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        advanceUntil(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        PopupWindow matched = app.getLatestPopupWindow();
        row(matched.getContentView().findViewById(R.id.recycler_view), "13900001234").performClick();
        advanceUntil(() -> "13900001234".equals(phone.getCurrentText()));
        assertEquals("13900001234", phone.getCurrentText());

        // the courier's balance is used up: the parcel goes in once arrears are allowed for today
        Thread.sleep(600);
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        StandardNormalDialog[] arrears = new StandardNormalDialog[1];
        advanceUntil(() -> (arrears[0] = (StandardNormalDialog) page.getSupportFragmentManager().findFragmentByTag("PushRepoNoticeDialog")) != null
                && arrears[0].getView() != null);
        assertNull(station.parcel("YT3000011"));
        Thread.sleep(600);
        arrears[0].getView().findViewById(R.id.tv_normal_confirm).performClick();
        advanceUntil(() -> station.parcel("YT3000011") != null);
        assertEquals("31", station.parcel("YT3000011").get("courier_id").getAsString());

        // the carrier's courier settles offline while the station settles the carrier online: the
        // toast's button turns the carrier's online settlement off and the parcel goes in with him
        JsonObject zhao = new JsonObject();
        zhao.addProperty("courier_id", 41);
        zhao.addProperty("courier_name", "Zhao Liu");
        zhao.addProperty("wp_code", "ZT");
        zhao.addProperty("settlement", "offline");
        station.server.table("couriers").put("41", zhao);
        fillIn(page, "YT3000021");
        pickCarrier(page, "Zhongtong");
        advanceUntil(() -> "Zhao Liu".contentEquals(courier.getText()));
        Thread.sleep(600);
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        StandardToastDialog[] settle = new StandardToastDialog[1];
        advanceUntil(() -> (settle[0] = (StandardToastDialog) page.getSupportFragmentManager().findFragmentByTag("StandardToastDialog")) != null
                && settle[0].getView() != null);
        assertNull(station.parcel("YT3000021"));
        Thread.sleep(600);
        settle[0].getView().findViewById(R.id.tvPrimary).performClick();
        advanceUntil(() -> station.parcel("YT3000021") != null);
        assertEquals("41", station.parcel("YT3000021").get("courier_id").getAsString());

        // a courier with a failed payment: scan-in is refused, and the details open the bill's page
        // (no settlement toast again: the station settles the carrier offline now)
        JsonObject bill = new JsonObject();
        bill.addProperty("bill_id", "PF2026121401");
        bill.addProperty("courier_id", 41);
        bill.addProperty("wp_code", "ZT");
        bill.addProperty("amount", "12.50");
        station.server.table("unpaid_bills").put("PF2026121401", bill);
        ConfigValues.publish("station_web.web_page_load_url_verify", "{\"white_host_list\":[\""
                + Uri.parse(station.server.baseUrl()).getHost() + "\"],\"white_scheme_list\":[\"http\"]}");
        fillIn(page, "YT3000022");
        pickCarrier(page, "Zhongtong");
        advanceUntil(() -> "Zhao Liu".contentEquals(courier.getText()));
        Thread.sleep(600);
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        StandardNormalDialog[] unpaid = new StandardNormalDialog[1];
        advanceUntil(() -> (unpaid[0] = (StandardNormalDialog) page.getSupportFragmentManager().findFragmentByTag("PushRepoNoticeDialog")) != null
                && unpaid[0] != arrears[0] && unpaid[0].getView() != null);
        assertNull(station.parcel("YT3000022"));
        Thread.sleep(600);
        unpaid[0].getView().findViewById(R.id.tv_normal_confirm).performClick();
        Intent[] billPage = new Intent[1];
        advanceUntil(() -> {
            Intent started = Shadows.shadowOf(page).getNextStartedActivity();
            if (started != null && WebActivity.class.getName().equals(started.getComponent().getClassName())) {
                billPage[0] = started;
            }
            return billPage[0] != null;
        });
        assertNotNull(billPage[0]);
        assertTrue(billPage[0].getStringExtra("url"), billPage[0].getStringExtra("url").contains("bill_id=PF2026121401"));

        // a failed payment that may be settled offline: scan-in is refused, 转为线下结算 settles the
        // bill offline and the courier's parcel goes in
        JsonObject sun = new JsonObject();
        sun.addProperty("courier_id", 51);
        sun.addProperty("courier_name", "Sun Qi");
        sun.addProperty("wp_code", "ST");
        station.server.table("couriers").put("51", sun);
        JsonObject offlineBill = new JsonObject();
        offlineBill.addProperty("bill_id", "PF2026121402");
        offlineBill.addProperty("courier_id", 51);
        offlineBill.addProperty("wp_code", "ST");
        offlineBill.addProperty("amount", "8.00");
        offlineBill.addProperty("offline_allowed", true);
        station.server.table("unpaid_bills").put("PF2026121402", offlineBill);
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText("");
        fillIn(page, "YT3000023");
        pickCarrier(page, "Shentong");
        advanceUntil(() -> "Sun Qi".contentEquals(courier.getText()));
        Thread.sleep(600);
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        StandardNormalDialog[] toOffline = new StandardNormalDialog[1];
        advanceUntil(() -> (toOffline[0] = (StandardNormalDialog) page.getSupportFragmentManager().findFragmentByTag("Confirm1Dialog")) != null
                && toOffline[0].getView() != null);
        assertNull(station.parcel("YT3000023"));
        Thread.sleep(600);
        toOffline[0].getView().findViewById(R.id.tv_normal_cancel).performClick();
        advanceUntil(() -> {
            synchronized (offlineBill) { // the stand-in writes it on its own thread
                return offlineBill.has("settlement");
            }
        });
        assertEquals("offline", offlineBill.get("settlement").getAsString());
        Thread.sleep(600);
        page.findViewById(R.id.confirm_SwipeButton).performClick();
        advanceUntil(() -> station.parcel("YT3000023") != null);
        assertEquals("51", station.parcel("YT3000023").get("courier_id").getAsString());

        // a waybill typed, laid out in a phone's window: 送货上门 has room and a finger on it picks it
        EditTextWithDelete typed = page.findViewById(R.id.et_waybill);
        advanceUntil(() -> typed.getCurrentText().isEmpty());
        typed.setText("YT3000031");
        ShadowLooper.idleMainLooper();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        float dp = page.getResources().getDisplayMetrics().density;
        assertTrue(sendHome.getWidth() + "x" + sendHome.getHeight(), sendHome.getWidth() > 0 && sendHome.getHeight() >= 40 * dp);
        Thread.sleep(600);
        StationHome.fingerTap(window, sendHome);
        assertTrue("送货上门 not picked", page.findViewById(R.id.iv_check_bot2_icon).isSelected());

        // a PDA's read whose label holds a second code: the multi-code layer offers both, and a
        // finger on a code's words picks it, as on its mark
        AppInfo.isPda = true;
        ScanResult2 twoCodes = new ScanResult2();
        twoCodes.ocrResult = new OcrResult();
        twoCodes.ocrResult.waybillCode = "YT3000041";
        twoCodes.ocrResult.extraInfo = "{\"algorithm_waybill_code\":\"YT3000047\"}";
        page.getResult(twoCodes);
        ViewGroup container = page.findViewById(R.id.rl_container);
        advanceUntil(() -> container.getChildAt(container.getChildCount() - 1) instanceof MultiCodeLayer);
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        RecyclerView codes = container.getChildAt(container.getChildCount() - 1).findViewById(R.id.rv_content);
        StationHome.fingerTap(window, codes.getChildAt(1).findViewById(R.id.tv_code));
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        assertTrue("a finger on YT3000047's words did not pick it", codes.getChildAt(1).findViewById(R.id.mark_selected).isSelected());

        // a finger on 返回 closes the code layer, a second one leaves the page
        Thread.sleep(600);
        StationHome.fingerTap(window, page.findViewById(R.id.ll_back_bar));
        Thread.sleep(600);
        StationHome.fingerTap(window, page.findViewById(R.id.ll_back_bar));
        assertTrue("a finger on 返回 did not leave the page", page.isFinishing());

        // 入库 again, a label with two mobiles read by the camera: the several-results layer lies over
        // the sheet, a finger picks the second mobile and 确认选择, and a finger on 确认入库 stores the
        // parcel with it
        AppInfo.isPda = false;
        JsonObject lu = new JsonObject();
        lu.addProperty("mobile", "13921050101");
        lu.addProperty("customer_name", "陆琪");
        station.server.table("customers").put("13921050101", lu);
        Thread.sleep(600);
        PushRepoActivity again = StationHome.open(main, R.id.ll_item_ruku, PushRepoActivity.class);
        View screen = again.getWindow().getDecorView();
        ((StationKeyboardEditText) again.findViewById(R.id.phone_editText)).setText("A1");
        ScanResult2 label = StationHome.read("YT2105001");
        label.ocrResult.ocrTexts = "[[\"YT2105001 收 陆琪 13921050101 13921050102\"]]";
        again.getResult(label);
        ViewGroup layers = again.findViewById(R.id.rl_container);
        advanceUntil(() -> layers.getChildAt(layers.getChildCount() - 1) instanceof MultiResultLayer);
        assertTrue("no several-results layer came", layers.getChildAt(layers.getChildCount() - 1) instanceof MultiResultLayer);
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2339);
        View layer = layers.getChildAt(layers.getChildCount() - 1);
        RecyclerView mobiles = layer.findViewById(R.id.result_recycler);
        assertEquals(2, mobiles.getAdapter().getItemCount());
        Thread.sleep(600);
        StationHome.fingerTap(screen, mobiles.getChildAt(1).findViewById(R.id.select_icon));
        assertTrue("a finger on the second row's select box did not pick it", mobiles.getChildAt(1).findViewById(R.id.select_icon).isSelected());
        Thread.sleep(600);
        StationHome.fingerTap(screen, layer.findViewById(R.id.confirm));
        assertNull("a finger on 确认选择 left the layer up", layer.getParent());
        EditTextWithDelete chosen = again.findViewById(R.id.et_phone_input);
        advanceUntil(() -> "13921050102".equals(chosen.getCurrentText()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 2339);
        Thread.sleep(600);
        StationHome.fingerTap(screen, again.findViewById(R.id.confirm_SwipeButton));
        advanceUntil(() -> station.parcel("YT2105001") != null);
        assertNotNull("a finger on 确认入库 stored no parcel", station.parcel("YT2105001"));
        assertEquals("13921050102", station.parcel("YT2105001").get("mobile").getAsString());
    }

    /**
     * The next parcel's waybill, shelf A1 and mobile typed on the scan-in page once the last one is
     * cleared, and its pickup code assigned.
     */
    private void fillIn(PushRepoActivity page, String waybill) throws InterruptedException {
        // the page clears the last parcel's waybill once it is in
        EditTextWithDelete waybillInput = page.findViewById(R.id.et_waybill);
        advanceUntil(() -> waybillInput.getCurrentText().isEmpty());
        long assigned = station.calls("/api/orion/op/pickup/v2") + station.calls("/api/orion/op/customer/mobile");
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText(waybill);
        ((StationKeyboardEditText) page.findViewById(R.id.phone_editText)).setText("A1");
        ((EditTextWithDelete) page.findViewById(R.id.et_phone_input)).setText("13900001234");
        advanceUntil(() -> station.calls("/api/orion/op/pickup/v2") + station.calls("/api/orion/op/customer/mobile") > assigned);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The carrier picked in the page's carrier list. */
    private static void pickCarrier(PushRepoActivity page, String name) throws InterruptedException {
        Thread.sleep(600);
        page.findViewById(R.id.rl_select_wp).performClick();
        WpListDialog[] carriers = new WpListDialog[1];
        advanceUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof WpListDialog && f.getView() != null) {
                    carriers[0] = (WpListDialog) f;
                }
            }
            return carriers[0] != null;
        });
        Thread.sleep(600);
        row(carriers[0].getView().findViewById(R.id.wp_recycler), name).performClick();
        advanceUntil(() -> name.contentEquals(((TextView) page.findViewById(R.id.tv_select_michan_name)).getText()));
    }

    /** The row of a list that shows the text, once the list is laid out. */
    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
