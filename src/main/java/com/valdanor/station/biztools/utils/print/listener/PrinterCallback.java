/*
 * Notified with the PrinterDevice when a printer connects and when it disconnects.
 */
package com.valdanor.station.biztools.utils.print.listener;

import com.valdanor.station.biztools.utils.print.printer.PrinterDevice;

public interface PrinterCallback {
    void onConnected(PrinterDevice device);

    void onDisconnected(PrinterDevice device);
}
