package com.valdanor.station.scan_component.activity;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.push_repo.PushRepoActivity;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.scan_component.EditTextWithDelete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Picture scan-in (route scan_capture, as the home screen's 拍照入库 tile opens it): a read waybill
 * that is already in the station is refused; one typed in passes its check, and the photo the
 * camera takes goes on with it to scan-in. Photo hand-out (拍照出库) takes a parcel in the station
 * on to its photo. With light strips on, the strip card's menu switches the strips back on after
 * the station's check, and a strip's code read first is looked up and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PicScanJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        station.addHomeMenuTile("拍照入库", 3, "");
        JsonObject outTile = new JsonObject();
        outTile.addProperty("name", "拍照出库");
        outTile.addProperty("icon", "");
        outTile.addProperty("type", 4);
        outTile.addProperty("link_url", "");
        station.server.table("home_menus").put("02", outTile);
        station.parcelIn("YT9200001", "13900001234", "A1-0001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the station works with light strips (light mode 1): scan-in takes a strip first
        JsonObject basic = new JsonObject();
        basic.addProperty("operate_mode", 0);
        basic.addProperty("printer_mode", 1);
        basic.addProperty("light_mode", 1);
        JsonObject setting = new JsonObject();
        setting.add("gray_config", new JsonObject());
        setting.add("basic_setting_result", basic);
        station.server.table("basic_settings").put("7201", setting);
        JsonObject strip = new JsonObject();
        strip.addProperty("device_sn", "LS9201");
        strip.addProperty("bound", true);
        station.server.table("light_devices").put("LS9201", strip);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void refusedReadThenTypedWaybillIsPhotographedForScanIn() throws Exception {
        MainActivity main = station.home();
        StationHome.homeMenuTile(main, "拍照入库").performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(PicScanActivity.class.getName(), open.getComponent().getClassName());
        PicScanActivity scan = Robolectric.buildActivity(PicScanActivity.class, open).setup().get();

        // the light menu (the strip card): switched off, then on again after the station's check
        // (light/qujianbao/check: a strip bound to the station)
        scan.findViewById(R.id.light_card_camera).performClick();
        View lightSwitch = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.light_check_view);
        assertTrue(lightSwitch.isSelected());
        Thread.sleep(600);
        lightSwitch.performClick();
        assertFalse(lightSwitch.isSelected());
        Thread.sleep(600);
        lightSwitch.performClick();
        advanceUntil(lightSwitch::isSelected);
        assertTrue(lightSwitch.isSelected());
        assertEquals(1, station.calls("/api/orion/op/light/qujianbao/check"));

        // the light bar: a strip's code read first is looked up (light/scan) and shown
        ScanResult2 stripRead = new ScanResult2();
        stripRead.codeString = "LS9201";
        stripRead.ocrResult = new OcrResult();
        stripRead.ocrResult.codeString = "LS9201";
        scan.getResult(stripRead);
        TextView stripShown = scan.findViewById(R.id.light_hint);
        advanceUntil(() -> "灯条LS9201，请扫描面单".contentEquals(stripShown.getText()));
        assertEquals("灯条LS9201，请扫描面单", stripShown.getText().toString());

        scan.getResult(StationHome.read("YT9200001"));
        advanceUntil(() -> station.calls("/api/orion/op/package/query") == 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // refused: no photo is asked for, the page stays
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.input_waybill).getVisibility());
        assertFalse(scan.isFinishing());

        scan.findViewById(R.id.input_btn).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.input_menu).getVisibility());
        ((EditText) scan.findViewById(R.id.input_et)).setText("YT9200002");
        scan.findViewById(R.id.confirm_btn).performClick();
        EditTextWithDelete waybill = scan.findViewById(R.id.input_waybill);
        advanceUntil(() -> "YT9200002".equals(waybill.getCurrentText()));
        assertEquals("YT9200002", waybill.getCurrentText());
        assertEquals(View.VISIBLE, waybill.getVisibility());

        // the frame the camera takes on the shutter
        ImageItem2 photo = new ImageItem2();
        photo.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        scan.findViewById(R.id.capture_btn).performClick();
        scan.setFrame(photo);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PushRepoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("captureMode", false));
        assertTrue(scan.isFinishing());
        assertEquals(photo, OcrCache.getFrame());
        assertEquals("YT9200002", OcrCache.getResult().ocrResult.waybillCode);

        // photo hand-out (拍照出库): a parcel in the station passes its check and is to be photographed
        Thread.sleep(600); // the app's double-tap guard (500 ms) runs on the wall clock
        StationHome.homeMenuTile(main, "拍照出库").performClick();
        ShadowLooper.idleMainLooper();
        Intent openOut = shadowOf(main).getNextStartedActivity();
        assertEquals(PicScanActivity.class.getName(), openOut.getComponent().getClassName());
        PicScanActivity out = Robolectric.buildActivity(PicScanActivity.class, openOut).setup().get();
        out.getResult(StationHome.read("YT9200001"));
        EditTextWithDelete outWaybill = out.findViewById(R.id.input_waybill);
        advanceUntil(() -> "YT9200001".equals(outWaybill.getCurrentText()));
        assertEquals(View.VISIBLE, outWaybill.getVisibility());
    }
}
