package com.valdanor.station.push_repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dorridex.station.OcrResult;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.ScanResult2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The scan-in's phone capture page (route scan_ocr_phone): its camera preview starts, a frame's
 * recognized text comes back to the scan-in page as the OCR result's JSON with the frame's
 * rotation/width/height (bitmap_params, which the scan-in page puts back on its result's codes),
 * the frame's bitmap is left in OcrCache, and the page closes; a result without text is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScanJobTest {

    @Test
    public void recognizedTextGoesBackToTheScanInPage() throws Exception {
        Intent intent = new Intent().putExtra("scanInMode", 0).putExtra("is_manual", true);
        PhoneScanActivity page = Robolectric.buildActivity(PhoneScanActivity.class, intent).setup().get();

        ScanResult2 empty = new ScanResult2();
        empty.ocrResult = new OcrResult();
        page.getResult(empty);
        assertFalse(page.isFinishing());

        // What CameraPreView hands its listener for a recognized frame saved as a bitmap.
        ScanResult2 recognized = new ScanResult2();
        recognized.ocrResult = new OcrResult();
        recognized.ocrResult.ocrTexts = "13800001234";
        recognized.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        recognized.codes.addAll(Arrays.asList(90, 1920, 1080));
        page.getResult(recognized);

        ShadowActivity shadow = shadowOf(page);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent back = shadow.getResultIntent();
        assertEquals(Arrays.asList(90, 1920, 1080), back.getIntegerArrayListExtra("bitmap_params"));
        assertEquals("13800001234", new JSONObject(back.getStringExtra("ocr_result")).optString("ocrTexts"));
        assertSame(recognized.bitmap, OcrCache.getBitmap());
        OcrCache.clearBitmap();
        assertNull(OcrCache.getBitmap());
    }
}
