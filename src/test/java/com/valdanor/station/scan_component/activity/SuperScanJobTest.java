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
        station.parcelIn("YT9100001", "13900001234", "A1-0001");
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

    @Test
    public void eachScannedWaybillShowsWhatItIs() throws Exception {
        MainActivity main = station.home();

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
        station.parcelIn("YT9100003", "13700005678", "A1-0002");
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
