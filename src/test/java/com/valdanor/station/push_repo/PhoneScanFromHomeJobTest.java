package com.valdanor.station.push_repo;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.push_repo.multi_result.MultiResultLayer;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Phone scan on the scan-in screen opened from home: for a station whose settings turn on scanning
 * the mobile, the phone field's scan button opens the phone capture page; a frame without text
 * is passed over, the recognized text goes back to scan-in, whose cabinet-in prepare reads the
 * mobile in it and fills the phone field and the addressee's name. A frame with two mobiles lists
 * both; the one deleted as misread is marked so and not read again. The light menu's strip switch
 * (shown by the station's gray settings) goes on again once the station has a strip bound.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScanFromHomeJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        JsonObject gray = new JsonObject();
        gray.addProperty("only_mobile_scan_recognize", true);
        gray.addProperty("big_zone_ui_keep_status", true);
        gray.addProperty("device_inbound_light_model_switch_gray", true);
        JsonObject setting = new JsonObject();
        setting.add("gray_config", gray);
        station.server.table("basic_settings").put("7201", setting);
        JsonObject known = new JsonObject();
        known.addProperty("mobile", "13900001234");
        known.addProperty("customer_name", "Li Lei");
        station.server.table("customers").put("13900001234", known);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void recognizedMobileFillsThePhoneField() throws Exception {
        MainActivity main = station.home();
        PushRepoActivity page = StationHome.open(main, R.id.ll_item_ruku, PushRepoActivity.class);
        ((EditTextWithDelete) page.findViewById(R.id.et_waybill)).setText("YT5000001");
        EditTextWithDelete phone = page.findViewById(R.id.et_phone_input);
        phone.getScan().performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult toScan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PhoneScanActivity.class.getName(), toScan.intent.getComponent().getClassName());
        PhoneScanActivity scan = Robolectric.buildActivity(PhoneScanActivity.class, toScan.intent).setup().get();

        ScanResult2 empty = new ScanResult2();
        empty.ocrResult = new OcrResult();
        scan.getResult(empty);
        assertFalse(scan.isFinishing());
        // what the camera preview hands on for a frame whose text holds a mobile
        ScanResult2 recognized = new ScanResult2();
        recognized.ocrResult = new OcrResult();
        recognized.ocrResult.ocrTexts = "[[\"收件人 李雷 13900001234\"]]";
        recognized.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        recognized.codes.addAll(Arrays.asList(90, 1920, 1080));
        scan.getResult(recognized);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        shadowOf(page).receiveResult(toScan.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        advanceUntil(() -> "13900001234".equals(phone.getCurrentText()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("13900001234", phone.getCurrentText());
        assertEquals("Li Lei", ((TextView) page.findViewById(R.id.remark_editText1)).getText().toString());

        // a frame with two mobiles lists both; the one deleted as misread is not read again
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        phone.getScan().performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult again = shadowOf(page).getNextStartedActivityForResult();
        PhoneScanActivity scanAgain = Robolectric.buildActivity(PhoneScanActivity.class, again.intent).setup().get();
        ScanResult2 two = new ScanResult2();
        two.ocrResult = new OcrResult();
        two.ocrResult.ocrTexts = "[[\"收件人 李雷 13900001234 13700005678\"]]";
        two.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        two.codes.addAll(Arrays.asList(90, 1920, 1080));
        scanAgain.getResult(two);
        shadowOf(page).receiveResult(again.intent, Activity.RESULT_OK, shadowOf(scanAgain).getResultIntent());
        MultiResultLayer[] layer = new MultiResultLayer[1];
        advanceUntil(() -> (layer[0] = find(page.getWindow().getDecorView(), MultiResultLayer.class)) != null);
        layOut(layer[0]);
        RecyclerView mobiles = layer[0].findViewById(R.id.result_recycler);
        layOut(mobiles);
        assertEquals(2, mobiles.getAdapter().getItemCount());
        Thread.sleep(600);
        mobiles.getChildAt(1).findViewById(R.id.tv_delete_selection).performClick();
        StandardNormalDialog[] confirm = new StandardNormalDialog[1];
        advanceUntil(() -> (confirm[0] = (StandardNormalDialog) page.getSupportFragmentManager().findFragmentByTag("MultiDeleteDialog")) != null
                && confirm[0].getView() != null);
        Thread.sleep(600);
        confirm[0].getView().findViewById(R.id.tv_normal_confirm).performClick();
        advanceUntil(() -> mobiles.getAdapter().getItemCount() == 1);
        assertEquals(1, mobiles.getAdapter().getItemCount());
        assertTrue(station.server.table("suspect_mobiles").containsKey("13700005678"));

        // the light menu's strip switch, on by default, goes off at once and on again once the
        // station says a strip is bound to it
        JsonObject strip = new JsonObject();
        strip.addProperty("device_sn", "LS0101");
        strip.addProperty("bound", true);
        station.server.table("light_devices").put("LS0101", strip);
        Thread.sleep(600);
        page.findViewById(R.id.cl_camera_container).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        advanceUntil(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        View lightSwitch = app.getLatestPopupWindow().getContentView().findViewById(R.id.light_check_view);
        Thread.sleep(600);
        lightSwitch.performClick();
        assertFalse(lightSwitch.isSelected());
        Thread.sleep(600);
        lightSwitch.performClick();
        advanceUntil(lightSwitch::isSelected);
        assertTrue(lightSwitch.isSelected());
        assertEquals(1, station.calls("/api/orion/op/light/qujianbao/check"));
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The first view of the type in the tree, or null. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
