/*
 * Callbacks for a device's connect and disconnect outcomes. onDeviceResult does nothing by
 * default, and PrinterMacReporter calls it with the sync result.
 */
package com.valdanor.station.biztools.utils.print.listener;

import android.bluetooth.BluetoothDevice;

//设备连接结果
public interface DeviceConnectionListener {
    void onConnectResult(BluetoothDevice device, boolean success);

    void onDisconnectResult(BluetoothDevice device);

    // 返回打印机连接结果
    default void onDeviceResult(BluetoothDevice printer, boolean connectOK) {
    }
}
