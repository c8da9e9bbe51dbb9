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

import com.dorridex.station.OcrResult;
import com.google.gson.JsonObject;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.ScanResult2;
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
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Picture scan-in (route scan_capture, as the home screen's 拍照入库 tile opens it): a read waybill
 * that is already in the station is refused; one typed in passes its check, and the photo the
 * camera takes goes on with it to scan-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PicScanJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        JsonObject tile = new JsonObject();
        tile.addProperty("name", "拍照入库");
        tile.addProperty("icon", "");
        tile.addProperty("type", 3);
        tile.addProperty("link_url", "");
        station.server.table("home_menus").put("01", tile);
        JsonObject p = new JsonObject();
        p.addProperty("package_id", "YT9200001-id");
        p.addProperty("waybill_code", "YT9200001");
        p.addProperty("mobile", "13900001234");
        p.addProperty("pickup_code", "A1-0001");
        p.addProperty("shelf_number", "A1");
        p.addProperty("status", "in");
        station.server.table("packages").put("YT9200001-id", p);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /** The home screen's menu tile with the name, once the home screen has shown it. */
    private static View tile(MainActivity main, String name) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        advanceUntil(() -> {
            found.clear();
            main.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        assertFalse("no " + name + " tile on the home screen", found.isEmpty());
        View tile = found.get(0);
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        return tile;
    }

    @Test
    public void refusedReadThenTypedWaybillIsPhotographedForScanIn() throws Exception {
        MainActivity main = station.home();
        tile(main, "拍照入库").performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(PicScanActivity.class.getName(), open.getComponent().getClassName());
        PicScanActivity scan = Robolectric.buildActivity(PicScanActivity.class, open).setup().get();

        // what the camera preview hands its listener for a decoded frame
        ScanResult2 read = new ScanResult2();
        read.ocrResult = new OcrResult();
        read.ocrResult.waybillCode = "YT9200001";
        scan.getResult(read);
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
    }
}
