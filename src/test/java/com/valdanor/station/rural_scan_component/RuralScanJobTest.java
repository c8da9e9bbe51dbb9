package com.valdanor.station.rural_scan_component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorridex.station.OcrResult;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.rural_scan_component.activity.RuralScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The rural scan page (route rural_scan_page) opened to hand a code back (scene 2): its camera
 * preview starts, and the first waybill the recognizer reports goes back to the caller as
 * search_key with result 1111, and the page closes; a later report is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralScanJobTest {

    @Test
    public void decodedWaybillGoesBackToTheCaller() {
        Intent intent = new Intent().putExtra("scene", 2);
        RuralScanActivity page = Robolectric.buildActivity(RuralScanActivity.class, intent).setup().get();

        // What OcrEngine.recognizeBarcode hands the preview's listener for a decoded waybill.
        ScanResult2 decoded = new ScanResult2();
        decoded.ocrResult = new OcrResult();
        decoded.ocrResult.waybillCode = "YT1234567890";
        page.getResult(decoded);

        ShadowActivity shadow = shadowOf(page);
        assertEquals(1111, shadow.getResultCode());
        assertEquals("YT1234567890", shadow.getResultIntent().getStringExtra("search_key"));
        assertTrue(page.isFinishing());

        ScanResult2 later = new ScanResult2();
        later.ocrResult = new OcrResult();
        later.ocrResult.waybillCode = "SF000";
        page.getResult(later);
        assertEquals("YT1234567890", shadow.getResultIntent().getStringExtra("search_key"));
    }
}
