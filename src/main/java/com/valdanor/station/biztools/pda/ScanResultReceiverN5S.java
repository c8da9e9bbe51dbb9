/*
 * Receives scanner broadcasts and forwards each outcome to an optional listener held in a
 * package-visible field. A result broadcast counts as a success only when its state extra equals
 * ok; then both barcode strings and the type (-1 when absent) are wrapped and passed on.
 * Otherwise, and for the second action, the listener hears a failure. Other actions are ignored.
 */
package com.valdanor.station.biztools.pda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScanResultReceiverN5S extends BroadcastReceiver {

    ScanListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
       switch (intent.getAction()) {
       case "elmeno.action.SCANNER_RESULT":
           String barcodeStr1 = intent.getStringExtra("SCAN_BARCODE1");
           String barcodeStr2 = intent.getStringExtra("SCAN_BARCODE2");
           int barcodeType = intent.getIntExtra("SCAN_BARCODE_TYPE", -1);
           String isSuccess = intent.getStringExtra("SCAN_STATE");

           if ("ok".equals(isSuccess)) {
               ScanBarcodeResult scanBarcodeResult = new ScanBarcodeResult(barcodeStr1, barcodeStr2, barcodeType);
               if (listener != null) {
                   listener.onScanResult(scanBarcodeResult);
               }
           } else {
               if (listener != null) {
                   listener.onScanFailed();
               }
           }
           break;
       case "elmeno.action.UPDATEYTO":
           if (listener != null) {
               listener.onScanFailed();
           }
           break;
       }
    }
}
