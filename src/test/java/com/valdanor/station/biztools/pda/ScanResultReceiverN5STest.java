package com.valdanor.station.biztools.pda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The PDA scanner's result broadcast, as the scan screens receive it. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultReceiverN5STest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ScanBarcodeResult> results = new ArrayList<>();
    private int failures;

    private ScanResultReceiverN5S receiver() {
        ScanResultReceiverN5S receiver = new ScanResultReceiverN5S();
        receiver.listener = new ScanListener() {
            @Override
            public void onScanResult(ScanBarcodeResult result) {
                results.add(result);
            }

            @Override
            public void onScanFailed() {
                failures++;
            }
        };
        return receiver;
    }

    @Test
    public void scannedBarcodeReachesTheListener() {
        Intent intent = new Intent("elmeno.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "YT7712345678901")
                .putExtra("SCAN_BARCODE2", "")
                .putExtra("SCAN_BARCODE_TYPE", 3)
                .putExtra("SCAN_STATE", "ok");

        receiver().onReceive(context, intent);

        assertEquals(1, results.size());
        assertEquals("YT7712345678901", results.get(0).barcode1);
        assertEquals(3, results.get(0).barcodeType);
        assertEquals(0, failures);
    }

    /** Any state but "ok", and the module's update broadcast, count as a failed scan; no type means -1. */
    @Test
    public void failedScansAndMissingType() {
        ScanResultReceiverN5S receiver = receiver();
        receiver.onReceive(context, new Intent("elmeno.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "x").putExtra("SCAN_STATE", "fail"));
        receiver.onReceive(context, new Intent("elmeno.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "x"));
        receiver.onReceive(context, new Intent("elmeno.action.UPDATEYTO"));
        assertEquals(3, failures);
        assertEquals(0, results.size());

        receiver.onReceive(context, new Intent("elmeno.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "SF100200300").putExtra("SCAN_STATE", "ok"));
        assertEquals(-1, results.get(0).barcodeType);
        assertNull(results.get(0).barcode2);
    }
}
