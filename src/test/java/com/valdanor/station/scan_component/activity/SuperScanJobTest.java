package com.valdanor.station.scan_component.activity;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.push_repo.StationHome.read;
import static com.valdanor.station.station_packet.ParcelsTabJobTest.rowWaybills;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.station_package_common.detail.PacketDetailActivity;
import com.valdanor.station.station_package_common.detail.PacketDetailJobTest;
import com.valdanor.station.station_search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's scan page (route super_scan_page): a frame without a code leaves it reading;
 * a waybill in the station opens that parcel's detail, and a waybill the station doesn't hold goes
 * to the parcel search with the code filled in, which finds no parcel for it; an all-in-one
 * machine's sign-in code opens the sign-in confirm, which confirms it.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperScanJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        station.parcelIn("YT9100001", "13900001234", "A1-0001").addProperty("light_sn", "LS0001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        PacketDetailJobTest.disconnectPrinter();
        station.stop();
    }

    private static SuperScanActivity openScan(MainActivity main) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(600); // the home screen ignores a second tap within 500 ms
        return StationHome.open(main, R.id.iv_scan, SuperScanActivity.class);
    }

    /** The view of the search page's first row whose text holds the text, once the list is laid out; null if none. */
    private static View rowButton(RecyclerView list, String text) {
        rowWaybills(list);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        if (list.getChildCount() > 0) {
            list.getChildAt(0).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** The button of a parcel's label row whose title starts with the text, or null. */
    private static TextView labelStartingWith(android.view.ViewGroup buttons, String text) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof TextView && ((TextView) buttons.getChildAt(i)).getText().toString().startsWith(text)) {
                return (TextView) buttons.getChildAt(i);
            }
        }
        return null;
    }

    /** The button with a title starting with the text among those the label row's 更多 shows, past the 500 ms double-tap guard. */
    private static TextView underMore(android.view.ViewGroup buttons, String text) throws InterruptedException {
        Thread.sleep(600);
        labelStartingWith(buttons, "更多").performClick();
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup more = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        more.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no " + text + " under 更多", found.isEmpty());
        Thread.sleep(600);
        return (TextView) found.get(0);
    }

    @Test
    public void eachScannedWaybillShowsWhatItIs() throws Exception {
        MainActivity main = station.home();
        // the station's settings turn on turning a strip's light off again; home's pull to refresh loads them
        station.server.table("basic_settings").get("7201").getAsJsonObject("gray_config")
                .addProperty("app_light_flash_support_turn_off_gray", true);
        ((com.valdanor.station.home.HomeFragment) main.getSupportFragmentManager().findFragmentByTag("HomeFragment")).onRefresh();
        advanceUntil(() -> com.valdanor.station.biztools.baseSetting.BasicSettingManager.getGrayConfig().appLightFlashSupportTurnOffGray);

        SuperScanActivity scan = openScan(main);
        scan.getResult(read(""));
        assertFalse(scan.isFinishing());
        scan.getResult(read("YT9100001"));
        Intent[] next = new Intent[1];
        advanceUntil(() -> (next[0] = shadowOf(scan).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(PacketDetailActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(scan.isFinishing());
        PacketDetailActivity detail = Robolectric.buildActivity(PacketDetailActivity.class, next[0]).setup().get();
        TextView waybill = detail.findViewById(R.id.tv_waybill_code);
        advanceUntil(() -> "YT9100001".contentEquals(waybill.getText()));
        assertEquals("YT9100001", waybill.getText().toString());
        // on a strip: its 亮灯 (under 更多) lights it and counts down to 关灯, which turns it off
        // (package/light/turn_off)
        android.view.ViewGroup buttons = detail.findViewById(R.id.label_layout);
        advanceUntil(() -> labelStartingWith(buttons, "更多") != null);
        underMore(buttons, "亮灯").performClick();
        JsonObject lit = station.parcel("YT9100001");
        advanceUntil(() -> lit.has("flashing") && lit.get("flashing").getAsBoolean());
        underMore(buttons, "关灯(").performClick();
        advanceUntil(() -> !lit.get("flashing").getAsBoolean());
        assertFalse(lit.get("flashing").getAsBoolean());

        SuperScanActivity second = openScan(main);
        second.getResult(read("YT9100002"));
        advanceUntil(() -> (next[0] = shadowOf(second).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(SearchActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("YT9100002", next[0].getStringExtra("search_key"));
        assertTrue(second.isFinishing());
        // the search finds no parcel for it
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next[0]).setup().get();
        TextView summary = search.findViewById(R.id.tv_result_summary);
        advanceUntil(() -> summary.getVisibility() == View.VISIBLE);
        assertEquals("查询到包裹0个，未出库0个", summary.getText().toString());

        // the addressee's mobile finds their parcel, a pickup code its parcel, each row laid out
        station.parcelIn("YT9100003", "13700005678", "A1-0002").addProperty("light_sn", "LS0003");
        RecyclerView list = search.findViewById(R.id.lv_package_search);
        String[][] searches = {{"13900001234", "YT9100001"}, {"A1-0002", "YT9100003"}};
        for (String[] s : searches) {
            EditText field = search.findViewById(R.id.et_search);
            field.setText(s[0]);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            advanceUntil(() -> Collections.singletonList(s[1]).equals(rowWaybills(list)));
            assertEquals(Collections.singletonList(s[1]), rowWaybills(list));
            assertEquals("查询到包裹1个，未出库1个", summary.getText().toString());
        }

        // the found parcel's 打印 prints its pickup label on the connected printer
        BluetoothSocket printer = PacketDetailJobTest.connectPrinter();
        Thread.sleep(600);
        java.util.ArrayList<View> print = new java.util.ArrayList<>();
        list.getChildAt(0).findViewsWithText(print, "打印", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, print.size());
        print.get(0).performClick();
        String printed = PacketDetailJobTest.printedLabel(printer);
        assertTrue(printed, printed.contains("\"A1-0002\"") && printed.contains("\"YT9100003\""));

        // its 亮灯 lights its strip; the row, reloaded (delivery/detail), keeps its buttons
        java.util.List<?> rows = ((com.valdanor.station.uikit.adapter.LoadMoreAdapter) list.getAdapter()).getItems();
        Object flashed = rows.get(0);
        Thread.sleep(600);
        rowButton(list, "亮灯").performClick();
        advanceUntil(() -> rows.get(0) != flashed);
        assertTrue(station.parcel("YT9100003").get("flashing").getAsBoolean());
        assertEquals(3, ((com.valdanor.station.entity.SearchItemEntity) rows.get(0)).getBtn_list().size());
        assertNotNull(rowButton(list, "亮灯"));

        // a mobile's last four digits naming two addressees: one row each, masked; a row's eye shows
        // its full mobile, and the row picked lists that addressee's parcel
        station.parcelIn("YT9100004", "13600005678", "A1-0003");
        EditText field = search.findViewById(R.id.et_search);
        field.setText("5678");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        android.widget.PopupWindow[] menu = new android.widget.PopupWindow[1];
        advanceUntil(() -> (menu[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null && menu[0].isShowing());
        RecyclerView addressees = menu[0].getContentView().findViewById(R.id.menu_view);
        addressees.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        addressees.layout(0, 0, 1000, 1000);
        assertEquals(2, addressees.getChildCount());
        View row = null;
        for (int i = 0; i < addressees.getChildCount(); i++) {
            TextView mobile = addressees.getChildAt(i).findViewById(R.id.primary_text);
            if ("136****5678".equals(mobile.getText().toString())) {
                row = addressees.getChildAt(i);
            }
        }
        assertNotNull(row);
        TextView shown = row.findViewById(R.id.primary_text);
        Thread.sleep(600);
        row.findViewById(R.id.check_view).performClick();
        advanceUntil(() -> "13600005678".equals(shown.getText().toString()));
        assertEquals("13600005678", shown.getText().toString());
        Thread.sleep(600);
        row.performClick();
        advanceUntil(() -> Collections.singletonList("YT9100004").equals(rowWaybills(list)));
        assertEquals(Collections.singletonList("YT9100004"), rowWaybills(list));
        // a parcel waiting for contact, scanned: its detail's 入库 first asks for the station's
        // contact phone, kept once bound (basic/setting/contact/update)
        JsonObject waiting = station.parcelIn("YT9100005", "13500001111", "A1-0004");
        waiting.addProperty("status", "communicate");
        SuperScanActivity contactScan = openScan(main);
        contactScan.getResult(read("YT9100005"));
        next[0] = null;
        advanceUntil(() -> {
            Intent started = shadowOf(contactScan).getNextStartedActivity();
            if (started != null && PacketDetailActivity.class.getName().equals(started.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        });
        PacketDetailActivity waitingDetail = Robolectric.buildActivity(PacketDetailActivity.class, next[0]).setup().get();
        android.view.ViewGroup waitingButtons = waitingDetail.findViewById(R.id.label_layout);
        advanceUntil(() -> labelStartingWith(waitingButtons, "入库") != null);
        Thread.sleep(600);
        labelStartingWith(waitingButtons, "入库").performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment)
                waitingDetail.getSupportFragmentManager().findFragmentByTag("RequestBindTelDialog");
        Thread.sleep(600);
        ask.getDialog().findViewById(R.id.tv_dialog_confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v4.app.DialogFragment bind = (android.support.v4.app.DialogFragment)
                waitingDetail.getSupportFragmentManager().findFragmentByTag("CommunicateBindTelDialog");
        ((EditText) bind.getDialog().findViewById(R.id.et_phone)).setText("02188886666");
        Thread.sleep(600);
        bind.getDialog().findViewById(R.id.tv_confirm).performClick();
        JsonObject settings = station.server.table("basic_settings").get("7201").getAsJsonObject("basic_setting_result");
        advanceUntil(() -> settings.has("contact_mobile"));
        assertEquals("02188886666", settings.get("contact_mobile").getAsString());

        // an all-in-one machine's sign-in code asks to confirm the sign-in; confirmed, it is done
        JsonObject ticket = new JsonObject();
        ticket.addProperty("qr_code_ticket", "AIO-T1");
        ticket.addProperty("sttn_code", "ST201");
        ticket.addProperty("content", "一体机申请登录");
        ticket.addProperty("status", "pending");
        station.server.table("login_tickets").put("AIO-T1", ticket);
        SuperScanActivity third = openScan(main);
        third.getResult(read("AIO-T1"));
        next[0] = null;
        // the pages opened before may have started others meanwhile (a permission request)
        advanceUntil(() -> {
            Intent started = shadowOf(third).getNextStartedActivity();
            if (started != null && LoginConfirmActivity.class.getName().equals(started.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        });
        assertNotNull(next[0]);
        assertEquals(LoginConfirmActivity.class.getName(), next[0].getComponent().getClassName());
        LoginConfirmActivity confirm = Robolectric.buildActivity(LoginConfirmActivity.class, next[0]).setup().get();
        assertEquals("一体机申请登录", ((TextView) confirm.findViewById(R.id.tv_message)).getText().toString());
        confirm.findViewById(R.id.bt_login_confirm).performClick();
        advanceUntil(confirm::isFinishing);
        assertTrue(shadowOf(confirm).getResultIntent().getBooleanExtra("scan_login_result", false));
        assertEquals("confirmed", ticket.get("status").getAsString());
    }
}
