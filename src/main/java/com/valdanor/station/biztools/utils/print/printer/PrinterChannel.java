/*
 * Defines how printer commands are written, as hex text or raw bytes, and wraps a Bluetooth socket
 * in a BluetoothPrinter for that.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothSocket;

public interface PrinterChannel {
    boolean writeHex(String hex);

    boolean writeBytes(byte[] bytes);

    static PrinterChannel create(BluetoothSocket socket) {
        return new BluetoothPrinter(socket);
    }
}
