package com.valdanor.station.biztools.pda;

/**
 * Receives the outcome of one hardware scan.
 */
public interface ScanListener {

    void onScanResult(ScanBarcodeResult result);

    void onScanFailed();
}
