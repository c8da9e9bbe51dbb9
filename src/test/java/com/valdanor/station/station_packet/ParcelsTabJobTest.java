package com.valdanor.station.station_packet;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static com.valdanor.station.push_repo.StationHome.listedParcels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.station_packet.view.BatchOutContainer;
import com.valdanor.station.uikit.dialog.StandardToastDialog;
import com.valdanor.station.uikit.widgets.ShareDialog;
import com.valdanor.station.util.ClipboardUtil;
import com.valdanor.station.station_package_common.detail.PacketDetailJobTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The parcels tab (包裹): it lists the station's parcels and finds one by its mobile's last four digits. */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTabJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
    }

    @After
    public void tearDown() {
        PacketDetailJobTest.disconnectPrinter();
        station.stop();
    }

    /** A parcel in the station, as scan-in stores it, with its express company and scan-in time. */
    private void parcelIn(String waybill, String mobile, String pickupCode, long inTime) {
        JsonObject p = station.parcelIn(waybill, mobile, pickupCode);
        p.addProperty("wp_code", "YT");
        p.addProperty("wp_name", "Express");
        p.addProperty("in_time", inTime);
    }

    /** The waybills the list's rows show once the list is measured and laid out as a phone's screen does. */
    public static List<String> rowWaybills(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> waybills = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView waybill = list.getChildAt(i).findViewById(R.id.tv_waybill_code);
            if (waybill != null) {
                waybills.add(waybill.getText().toString());
            }
        }
        return waybills;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi")
    public void listsParcelsAndFindsOneByMobileTail() throws Exception {
        parcelIn("YT4000001", "13900001234", "A1-0001", 1000);
        parcelIn("YT4000002", "13700005678", "A1-0002", 2000);
        station.parcel("YT4000002").addProperty("light_sn", "LS0001");
        // the oldest parcel came with another carrier (筛选's 快递公司 offers both)
        station.parcel("YT4000001").addProperty("wp_code", "ZT");
        station.parcel("YT4000001").addProperty("wp_name", "Other Express");
        // the station's settings offer retention SMS in the batch menu (gray config)
        JsonObject gray = new JsonObject();
        gray.addProperty("show_send_retention_sms", true);
        JsonObject basic = new JsonObject();
        basic.addProperty("operate_mode", 0);
        basic.addProperty("printer_mode", 1);
        JsonObject setting = new JsonObject();
        setting.add("gray_config", gray);
        setting.add("basic_setting_result", basic);
        station.server.table("basic_settings").put("7201", setting);
        // the date filter offers a time type: 筛选's dates open the in-app picker
        JsonObject inTime = new JsonObject();
        inTime.addProperty("value", 1);
        inTime.addProperty("desc", "入库时间");
        station.server.table("package_time_types").put("1", inTime);
        MainActivity main = station.home();
        PacketListFragment tab = StationHome.openParcelsTab(main, 2);
        assertEquals("YT4000002", listedParcels(tab).get(0).getWaybillCode());
        RecyclerView list = tab.getView().findViewById(R.id.station_packet_recycler_view);
        // the tab laid out as a phone's window does: the list inside its refresh layout takes the room and shows rows
        View root = tab.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        assertTrue("list height " + list.getHeight(), list.getHeight() > 960 && list.getChildCount() >= 2);
        assertTrue(list.getParent() == root.findViewById(R.id.station_packet_refresh_layout));
        assertEquals(java.util.Arrays.asList("YT4000002", "YT4000001"), rowWaybills(list));
        // the 包裹状态 filter's options open: its panel lists them, each row with its word, and a second tap closes it
        Thread.sleep(600);
        root.findViewById(R.id.station_packet_waybill_filter_view).performClick();
        RecyclerView options = root.findViewById(R.id.station_packet_filter_conditions_list);
        layOut(root);
        assertTrue("options " + options.getChildCount(), options.getChildCount() > 1);
        assertEquals("全部", ((TextView) options.getChildAt(0).findViewById(R.id.sl_filter_content_text)).getText().toString());
        Thread.sleep(600);
        root.findViewById(R.id.station_packet_waybill_filter_view).performClick();

        EditText search = tab.getView().findViewById(R.id.et_search);
        search.setText("5678");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        advanceUntil(() -> listedParcels(tab).size() == 1);
        assertEquals(1, listedParcels(tab).size());
        assertEquals("YT4000002", listedParcels(tab).get(0).getWaybillCode());
        assertEquals(java.util.Arrays.asList("YT4000002"), rowWaybills(list));

        // the row's buttons: the addressee told again; its pickup label printed; the parcel's strip lit
        JsonObject parcel = station.parcel("YT4000002");
        tapRowButton(list, "通知");
        advanceUntil(() -> parcel.has("notify_state"));
        assertEquals("sent", parcel.get("notify_state").getAsString());
        BluetoothSocket printer = PacketDetailJobTest.connectPrinter();
        tapRowButton(list, "打印");
        String printed = PacketDetailJobTest.printedLabel(printer);
        assertTrue(printed, printed.contains("\"A1-0002\"") && printed.contains("\"YT4000002\""));
        tapRowButton(list, "亮灯");
        advanceUntil(() -> parcel.has("flashing") && parcel.get("flashing").getAsBoolean());
        assertTrue(parcel.get("flashing").getAsBoolean());

        // retention SMS from the batch menu, for more parcels than a page holds: select-all counts
        // them (send_sms/count); the first send asks with that count, the confirmed one tells them
        for (int i = 3; i <= 12; i++) {
            parcelIn("YT40000" + (i < 10 ? "0" : "") + i, "13600009999", "A2-000" + i, 2000 + i);
        }
        search.setText("");
        pickBatchOption(tab, "滞留件短信");
        advanceUntil(() -> listedParcels(tab).size() == 10);
        BatchOutContainer batch = tab.getView().findViewById(R.id.batch_out_bound_container);
        TextView picked = batch.findViewById(R.id.batch_out_text);
        Thread.sleep(600);
        batch.findViewById(R.id.select_all_click).performClick();
        advanceUntil(() -> "12".contentEquals(picked.getText()));
        assertEquals("12", picked.getText().toString());
        JsonObject first = station.parcel("YT4000001");
        Thread.sleep(600);
        tab.getView().findViewById(R.id.batch_action_text).performClick();
        StandardToastDialog[] prompt = new StandardToastDialog[1];
        advanceUntil(() -> (prompt[0] = (StandardToastDialog) main.getSupportFragmentManager().findFragmentByTag("StandardToastDialog")) != null
                && prompt[0].getView() != null);
        String asked = ((TextView) prompt[0].getView().findViewById(R.id.tvMsg)).getText().toString();
        assertTrue(asked, asked.contains("共12个滞留包裹") && asked.contains("3位收件人"));
        assertTrue("nothing is sent before the confirm", !first.has("notify_state"));
        Thread.sleep(600);
        prompt[0].getView().findViewById(R.id.tvPrimary).performClick();
        advanceUntil(() -> first.has("notify_state"));
        assertEquals("sent", first.get("notify_state").getAsString());
        assertEquals("sent", station.parcel("YT4000012").get("notify_state").getAsString());

        // 补录号码 (batch share): the picked parcels' share text, copied from the share sheet
        pickBatchOption(tab, "补录号码");
        advanceUntil(() -> listedParcels(tab).size() == 10 && batch.getVisibility() == View.VISIBLE);
        Thread.sleep(600);
        batch.findViewById(R.id.select_all_click).performClick();
        Thread.sleep(600);
        tab.getView().findViewById(R.id.batch_action_text).performClick();
        ShareDialog[] share = new ShareDialog[1];
        advanceUntil(() -> (share[0] = (ShareDialog) main.getSupportFragmentManager().findFragmentByTag("share_dialog")) != null
                && share[0].getView() != null);
        ArrayList<View> copy = new ArrayList<>();
        share[0].getView().findViewsWithText(copy, "复制链接", View.FIND_VIEWS_WITH_TEXT);
        View channel = copy.get(0);
        while (!channel.hasOnClickListeners()) {
            channel = (View) channel.getParent();
        }
        channel.performClick();
        String copied = ClipboardUtil.getText();
        assertTrue(copied, copied.contains("YT4000012 取件码 A2-00012") && copied.contains("YT4000003 取件码 A2-0003"));

        // 批量出库 after 补录号码: a row picked by a finger on its laid-out check, then the bar's 批量出库 tapped where
        // it shows: that parcel goes out (no second share), the others stay
        share[0].dismissAllowingStateLoss();
        Thread.sleep(600);
        batch.findViewById(R.id.btn_cancel).performClick();
        SearchItemEntity shared = listedParcels(tab).get(0);
        pickBatchOption(tab, "批量出库");
        advanceUntil(() -> listedParcels(tab).size() == 10 && listedParcels(tab).get(0) != shared);
        layOut(root);
        View row = list.getChildAt(0);
        for (int i = 1; row.findViewById(R.id.fl_check_container) == null; i++) {
            row = list.getChildAt(i);
        }
        View check = row.findViewById(R.id.fl_check_container);
        String waybill = ((TextView) row.findViewById(R.id.tv_waybill_code)).getText().toString();
        assertTrue("check " + check.getWidth() + "x" + check.getHeight(), check.getWidth() > 0 && check.getHeight() > 0);
        Thread.sleep(600);
        fingerTap(root, check);
        assertTrue(waybill, listedParcels(tab).stream().anyMatch(p -> waybill.equals(p.getWaybillCode()) && p.isSelect()));
        assertEquals("1", picked.getText().toString());
        Thread.sleep(600);
        fingerTap(root, batch.findViewById(R.id.btn_batch_out));
        JsonObject out = station.parcel(waybill);
        advanceUntil(() -> isOut(out));
        assertTrue(waybill + " out", isOut(out));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("share_dialog") == null);
        assertEquals(1, station.server.table("packages").values().stream().filter(p -> isOut(p)).count());

        // 筛选 opens its sheet with its groups (its window animated in as on a phone, laid out in a phone's window);
        // a finger picks the other carrier under 快递公司 and 确定: the list's request asks for that carrier's parcels
        ShadowView.setUseRealViewAnimations(true);
        try {
            Thread.sleep(600);
            root.findViewById(R.id.station_packet_filter_more).performClick();
            ShadowLooper.idleMainLooper();
            FilterMoreFragment sheet = (FilterMoreFragment) tab.getFragmentManager().findFragmentByTag("package_list");
            View window = sheet.getDialog().getWindow().getDecorView();
            layOutWindow(window);
            ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, "快递公司", View.FIND_VIEWS_WITH_TEXT);
            assertEquals("the 快递公司 group", 1, found.size());
            // a finger on the start date opens the date picker: only its own 取消/确定 show, and 取消 closes it
            tapInWindow(window, window.findViewById(R.id.tv_filter_start_date));
            View picker = (View) sheet.getView().findViewById(R.id.timepicker).getParent();
            assertEquals("the range picker's back and tv_right shown in the date picker", "false false",
                    picker.findViewById(R.id.v_back).isShown() + " " + picker.findViewById(R.id.tv_right).isShown());
            tapInWindow(window, picker.findViewById(R.id.ll_dialog_cancel));
            assertTrue("the date picker closed by 取消", picker.getParent() == null);
            found.clear();
            window.findViewsWithText(found, "Other Express", View.FIND_VIEWS_WITH_TEXT);
            View carrier = found.get(0);
            while (!carrier.hasOnClickListeners()) {
                carrier = (View) carrier.getParent();
            }
            tapInWindow(window, carrier);
            Thread.sleep(600);
            tapInWindow(window, window.findViewById(R.id.tv_confirm));
            advanceUntil(() -> listedParcels(tab).size() == 1);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        assertEquals("YT4000001", listedParcels(tab).get(0).getWaybillCode());

        // parcels of that carrier stored 1, 3, 5, 8 and 20 days back; 筛选 again, a finger picks 6 and 2 days back in the
        // date picker (its wheels turned, in the app's zone: whole days clear of each parcel) and 确定: those inside are listed
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        for (int daysBack : new int[]{1, 3, 5, 8, 20}) {
            String seeded = "YT50000" + (daysBack < 10 ? "0" : "") + daysBack;
            parcelIn(seeded, "13500001111", "A3-00" + daysBack, now - daysBack * day);
            station.parcel(seeded).addProperty("wp_code", "ZT");
            station.parcel(seeded).addProperty("wp_name", "Other Express");
        }
        ShadowView.setUseRealViewAnimations(true);
        try {
            Thread.sleep(600);
            fingerTap(root, root.findViewById(R.id.station_packet_filter_more));
            FilterMoreFragment sheet = (FilterMoreFragment) tab.getFragmentManager().findFragmentByTag("package_list");
            View window = sheet.getDialog().getWindow().getDecorView();
            tapInWindow(window, window.findViewById(R.id.tv_filter_start_date));
            ViewGroup wheels = sheet.getView().findViewById(R.id.timepicker);
            for (int daysBack : new int[]{6, 2}) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(now - daysBack * day);
                int[] date = {at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH)};
                for (int i = 0; i < date.length; i++) {
                    ReflectionHelpers.callInstanceMethod(wheels.getChildAt(i), "setValueInternal",
                            ReflectionHelpers.ClassParameter.from(int.class, date[i]), ReflectionHelpers.ClassParameter.from(boolean.class, true));
                }
                tapInWindow(window, ((View) wheels.getParent()).findViewById(R.id.tv_dialog_sure));
            }
            Thread.sleep(600);
            tapInWindow(window, window.findViewById(R.id.tv_confirm));
            advanceUntil(() -> listedParcels(tab).size() > 1);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        List<String> inRange = new ArrayList<>();
        listedParcels(tab).forEach(p -> inRange.add(p.getWaybillCode()));
        assertEquals("the parcels stored inside the range picked", java.util.Arrays.asList("YT5000003", "YT5000005"), inRange);
    }

    private static boolean isOut(JsonObject parcel) {
        synchronized (parcel) {
            return parcel.has("status") && "out".equals(parcel.get("status").getAsString());
        }
    }

    /** The tab's root measured and laid out as a phone's window does (its lists' rows bound and placed). */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** A dialog's window measured and laid out as a phone's (411 x 891 dp at 420 dpi) is. */
    private static void layOutWindow(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
    }

    /** A finger's tap on the middle of the view in a dialog's window laid out as a phone's. */
    private static void tapInWindow(View window, View target) {
        layOutWindow(window);
        tapAt(window, target);
    }

    /** A finger's tap on the middle of the view, sent into the laid-out root: the view on top there takes it. */
    private static void fingerTap(View root, View target) {
        layOut(root);
        tapAt(root, target);
    }

    private static void tapAt(View root, View target) {
        float x = target.getWidth() / 2f;
        float y = target.getHeight() / 2f;
        for (View v = target; v != root; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the parcels tab's batch button and the option of its action sheet with the text. */
    private static void pickBatchOption(PacketListFragment tab, String option) throws InterruptedException {
        Thread.sleep(600);
        tab.getView().findViewById(R.id.batch_button).performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(option, 1, found.size());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the button with the title on the list's first row, laid out, past the app's 500 ms double-tap guard. */
    private static void tapRowButton(RecyclerView list, String title) throws InterruptedException {
        Thread.sleep(600);
        rowWaybills(list);
        ArrayList<View> found = new ArrayList<>();
        list.getChildAt(0).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(title, 1, found.size());
        found.get(0).performClick();
    }
}
