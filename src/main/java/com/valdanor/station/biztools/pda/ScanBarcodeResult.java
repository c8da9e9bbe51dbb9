package com.valdanor.station.biztools.pda;

/**
 * One successful scan as broadcast by the scanner: up to two barcode strings and the barcode type
 * (-1 when the broadcast gives none).
 */
public class ScanBarcodeResult {
    public String barcode1;
    public String barcode2;
    public int barcodeType;

    public ScanBarcodeResult(String barcode1, String barcode2, int barcodeType) {
        this.barcode1 = barcode1;
        this.barcode2 = barcode2;
        this.barcodeType = barcodeType;
    }
}
