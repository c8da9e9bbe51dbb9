/*
 * Logs each broadcast it receives and calls AliveHelper.onAppEvent, without reading the intent.
 */
package com.valdanor.station.biztools.aliveUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdanor.core.log.Logger;

public class UbxOsAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i("UbxOsAppReceiver", "onReceive");
        AliveHelper.onAppEvent();

    }
}
