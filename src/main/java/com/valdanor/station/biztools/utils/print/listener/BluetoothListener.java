/*
 * Callbacks for system Bluetooth switching on or off and for a device connecting, connecting
 * successfully or disconnecting.
 */
package com.valdanor.station.biztools.utils.print.listener;

import android.bluetooth.BluetoothDevice;

//系统蓝牙变化
public interface BluetoothListener {
    void onBluetoothChange(boolean open);

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onRealDeviceDisconnected(BluetoothDevice device);
}
