/*
 * Initializes the MultiMessageDispatcher singleton at application creation with the fixed name
 * com.valdanor.station:titan.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pinduoduo.basekit.message.MultiMessageDispatcher;
import com.valdanor.station.appinit.callback.AppCreateCallback;

public class TitanInitTask2 implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        MultiMessageDispatcher.getInstance().init("com.valdanor.station:titan");
    }
}
