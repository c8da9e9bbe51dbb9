/*
 * Declares the callback that receives the printer a user picks in the printer list dialog.
 */
package com.valdanor.station.printer.dialog;

import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;

public interface OnPrinterSelectedListener {

    void onPrinterSelected(PrinterDevice printerDevice);
}
