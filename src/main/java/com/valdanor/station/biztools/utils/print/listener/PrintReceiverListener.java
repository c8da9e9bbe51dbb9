/*
 * Hands implementers the unparsed Context and Intent of system pairing-state and Bluetooth-state
 * events.
 */
package com.valdanor.station.biztools.utils.print.listener;

import android.content.Context;
import android.content.Intent;

//系统配对结果/系统蓝牙变化
public interface PrintReceiverListener {
    void onBondStateChanged(Context context, Intent intent);

    void onBluetoothReceived(Context context, Intent intent);
}
