/*
 * Connects to a Bluetooth printer and reports the Boolean result through a callback;
 * AutoAcceptConnector reports success straight away.
 */
package com.valdanor.station.biztools.utils.print.printer;

import android.bluetooth.BluetoothDevice;

import com.valdanor.station.functional.ResultCallback;

public interface PrinterConnector {
    void connect(BluetoothDevice device, ResultCallback<Boolean> callback);

    class AutoAcceptConnector implements PrinterConnector{

        @Override
        public void connect(BluetoothDevice device, ResultCallback<Boolean> callback) {
            // Reports true at once, without using the device.
            callback.accept(true);
        }
    }
}
