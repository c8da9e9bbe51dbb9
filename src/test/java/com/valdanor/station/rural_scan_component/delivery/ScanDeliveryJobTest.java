package com.valdanor.station.rural_scan_component.delivery;

import static com.valdanor.station.rural.RuralStation.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.push_repo.multi_result.MultiResultLayer;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager.ScanType;
import com.valdanor.station.rural_scan_component.b.ScanResultStore;
import com.valdanor.station.rural_scan_component.dialog.RuralEditManualDialog;
import com.valdanor.station.rural_scan_component.dialog.MobileChooseDialog;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The delivery scan (the rural home's 派件扫描 entry, route rural_scan_delivery): the station's
 * courier is the sender; a read parcel is listed, the same parcel read again is refused and told,
 * and sliding the bar hands the listed parcel to the courier. Of several mobiles read on a label,
 * the one chosen is the listed parcel's.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDeliveryJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuralStation.order(server, "SO1", "IN_CABINET", "YT9000001");
        JsonObject courier = new JsonObject();
        courier.addProperty("emp_no", "E1");
        courier.addProperty("emp_name", "Courier Li");
        server.table("rural_couriers").put("E1", courier);
        RuralStation.homeOperateEntry(server, "派件扫描", "rural_scan_delivery", "delivery.png");
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
        ScanResultStore.saveScanResults(ScanType.DELIVERY, null); // the listed parcels' store outlives a method in this JVM
    }

    private static int listed() {
        java.util.List<?> list = ScanResultStore.getScanResults(ScanType.DELIVERY);
        return list == null ? 0 : list.size();
    }

    /** Whether a view under root (the screen's window, with its in-window toasts) shows the text. */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aReadParcelIsHandedToTheCourier() throws Exception {
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        // the slider loops its arrow animation: frames run only when the clock moves on
        ShadowChoreographer.setPaused(true);
        RuralStation.tap(entries.getChildAt(0));
        ScanDeliveryActivity page = RuralStation.next(home, ScanDeliveryActivity.class);
        TextView sender = page.findViewById(R.id.sender_name);
        RuralStation.advanceUntil(() -> "Courier Li".contentEquals(sender.getText()));
        assertEquals("Courier Li", sender.getText().toString());

        page.getResult(read("YT9000001"));
        RuralStation.advanceUntil(() -> listed() == 1);
        assertEquals(1, listed());
        // the bar, shown with the first parcel listed, has its words before any upload
        TextView words = page.findViewById(R.id.asb_move).findViewById(R.id.tv_seek_tips);
        assertEquals("右滑确认上传", words.getText().toString());

        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // past the reads' throttle
        page.getResult(read("YT9000001"));
        View window = page.getWindow().getDecorView();
        RuralStation.advanceUntil(() -> shows(window, "已扫描，请勿重复操作"));
        assertTrue(shows(window, "已扫描，请勿重复操作"));
        assertEquals(1, listed());

        // a waybill typed through 手动输入 (the camera panel's pen) is listed beside the read one
        JsonObject typed = RuralStation.order(server, "SO2", "IN_CABINET", "YT9000002");
        RuralStation.tap(((RuralCameraPreView) page.findViewById(R.id.camera_pre_view)).getEditView());
        RuralEditManualDialog[] form = new RuralEditManualDialog[1];
        RuralStation.advanceUntil(() -> (form[0] = (RuralEditManualDialog) page.getSupportFragmentManager()
                .findFragmentByTag("RuralEditManualDialog")) != null && form[0].getView() != null);
        ((EditText) form[0].getView().findViewById(R.id.et_waybill_code)).setText("YT9000002");
        ((EditText) form[0].getView().findViewById(R.id.et_mobile)).setText("13818220823");
        RuralStation.tap(form[0].getView().findViewById(R.id.tv_save));
        RuralStation.advanceUntil(() -> listed() == 2);
        assertEquals(2, listed());
        assertTrue("the typed parcel is listed, so sent, with the mobile typed", ScanResultStore.getScanResults(ScanType.DELIVERY).stream().anyMatch(
                p -> p.customerInfoList != null && !p.customerInfoList.isEmpty() && "13818220823".equals(p.customerInfoList.get(0).customerMobile)));

        SeekBar slider = page.findViewById(R.id.asb_move).findViewById(R.id.sb_seek);
        slider.setProgress(slider.getMax());
        JsonObject order = server.table("rural_orders").get("SO1");
        RuralStation.advanceUntil(() -> "SEND".equals(order.get("column_name").getAsString()) && order.has("send_emp_no")
                && "SEND".equals(typed.get("column_name").getAsString()));
        assertEquals("SEND", order.get("column_name").getAsString());
        assertEquals("E1", order.get("send_emp_no").getAsString());
        assertEquals("the typed waybill is sent too", "SEND", typed.get("column_name").getAsString());
        RuralStation.advanceUntil(() -> listed() == 0);
        assertEquals(0, listed());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: 确认 is tapped where it shows
    public void aMisreadMobileIsDeletedFromTheMobilesRead() throws Exception {
        server.table("rural_orders").get("SO1").addProperty("receiver_mobile", "13900000001");
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        ShadowChoreographer.setPaused(true);
        RuralStation.tap(entries.getChildAt(0));
        ScanDeliveryActivity page = RuralStation.next(home, ScanDeliveryActivity.class);
        TextView sender = page.findViewById(R.id.sender_name);
        RuralStation.advanceUntil(() -> "Courier Li".contentEquals(sender.getText()));

        // the waybill read with two mobiles on it: the addressee's and another, offered to choose from
        ScanResult2 code = read("YT9000001");
        code.ocrResult.ocrTexts = "YT9000001 13900000001 13988887777";
        page.getResult(code);
        MobileChooseDialog[] dialog = new MobileChooseDialog[1];
        RuralStation.advanceUntil(() -> {
            dialog[0] = (MobileChooseDialog) page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof MobileChooseDialog).findFirst().orElse(null);
            return dialog[0] != null && dialog[0].getView() != null;
        });
        RecyclerView rows = dialog[0].getView().findViewById(R.id.rv_items);
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, rows.getMeasuredWidth(), rows.getMeasuredHeight());
        assertEquals(2, rows.getAdapter().getItemCount());

        // ocr/delete/mobile: the other one's delete, confirmed, is no longer offered
        RuralStation.tap(rows.getChildAt(1).findViewById(R.id.a5g));
        RuralStation.advanceUntil(() -> page.getSupportFragmentManager().findFragmentByTag("MobileDeleteDialog") != null
                && page.getSupportFragmentManager().findFragmentByTag("MobileDeleteDialog").getView() != null);
        RuralStation.tap(page.getSupportFragmentManager().findFragmentByTag("MobileDeleteDialog").getView().findViewById(R.id.tv_normal_confirm));
        RuralStation.advanceUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(server.table("rural_ocr_deleted_mobiles").containsKey("RS301/send/13988887777"));

        // a finger on 确认 lists the parcel under 已扫描派件 with the one mobile left
        View window = dialog[0].getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        Thread.sleep(600); // past the app's 500 ms double-tap guard (ClickThrottle)
        StationHome.fingerTap(window, window.findViewById(R.id.confirm_button));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the click, posted behind the press's frame
        RuralStation.advanceUntil(() -> listed() == 1 || dialog[0].getDialog() != null && dialog[0].getDialog().isShowing());
        assertEquals("a finger on 确认 takes the mobile left", 1, listed());
        assertEquals("13900000001", ScanResultStore.getScanResults(ScanType.DELIVERY).get(0).customerInfoList.get(0).customerMobile);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-420dpi") // a phone's window: a row of the several mobiles and 确认选择 are tapped where they show
    public void aCourierCodeReadMakesHimTheSender() throws Exception {
        // the station shows several mobiles read in the several-results layer (aries_ocr_extra_position_gray)
        JsonObject setting = new JsonObject();
        setting.addProperty("aries_ocr_extra_position_gray", true);
        server.table("rural_station_settings").put("RS301", setting);
        JsonObject geLan = RuralStation.order(server, "SO2", "IN_CABINET", "YT2106001");
        geLan.addProperty("receiver_mobile", "13921060101");
        geLan.addProperty("receiver_name", "Ge Lan");
        JsonObject other = new JsonObject();
        other.addProperty("emp_no", "E2");
        other.addProperty("emp_name", "Courier Wang");
        server.table("rural_couriers").put("E2", other);
        MainActivity home = RuralStation.openHome();
        RecyclerView entries = home.findViewById(R.id.recycler_operate_entrance);
        ApiBackend.await(() -> entries.getChildCount() > 0, 10000);
        ShadowChoreographer.setPaused(true);
        RuralStation.tap(entries.getChildAt(0));
        ScanDeliveryActivity page = RuralStation.next(home, ScanDeliveryActivity.class);
        TextView sender = page.findViewById(R.id.sender_name);
        RuralStation.advanceUntil(() -> "Courier Li".contentEquals(sender.getText()));

        // the courier's code (a QR code) read by the camera
        ScanResult2 code = read(null);
        code.ocrResult.codeType = 2;
        code.ocrResult.codeString = "E2";
        page.getResult(code);
        RuralStation.advanceUntil(() -> "Courier Wang".contentEquals(sender.getText()));
        assertEquals("Courier Wang", sender.getText().toString());

        // a label read with the addressee's mobile and the sender's: a finger on the second row and
        // on 确认选择 lists the parcel under 已扫描派件 with that mobile
        RuralStation.advanceUntil(() -> RuralBaseSettingManager.getInstance().isAriesOcrExtraPositionGray());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // past the reads' throttle
        ScanResult2 label = read("YT2106001");
        label.ocrResult.ocrTexts = "YT2106001 收 Ge Lan 13921060101 寄 13721069999";
        page.getResult(label);
        ViewGroup content = page.findViewById(R.id.content_container);
        RuralStation.advanceUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof MultiResultLayer);
        MultiResultLayer layer = (MultiResultLayer) content.getChildAt(content.getChildCount() - 1);
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        RecyclerView rows = layer.findViewById(R.id.result_recycler);
        assertEquals(2, rows.getAdapter().getItemCount());
        StationHome.fingerTap(window, rows.getChildAt(1).findViewById(R.id.select_icon));
        RuralStation.advanceUntil(() -> rows.getChildAt(1).findViewById(R.id.select_icon).isSelected()); // the row's click, posted as the list's press is
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        assertTrue("a finger on the second row chooses it", rows.getChildAt(1).findViewById(R.id.select_icon).isSelected());
        long asked = server.requests().stream().filter(r -> r.endsWith("/ocr_scan")).count();
        Thread.sleep(600); // past the app's 500 ms double-tap guard (ClickThrottle)
        StationHome.fingerTap(window, layer.findViewById(R.id.confirm));
        RuralStation.advanceUntil(() -> listed() == 1
                || server.requests().stream().filter(r -> r.endsWith("/ocr_scan")).count() > asked && layer.getParent() != null);
        assertEquals("the parcel is listed under 已扫描派件, not offered to choose again", 1, listed());
        assertEquals("13721069999", ScanResultStore.getScanResults(ScanType.DELIVERY).get(0).customerInfoList.get(0).customerMobile);
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2339, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2339);
        java.util.ArrayList<View> shown = new java.util.ArrayList<>();
        window.findViewsWithText(shown, "13721069999", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("its row under 已扫描派件 shows the mobile chosen", 1, shown.size());
    }
}
