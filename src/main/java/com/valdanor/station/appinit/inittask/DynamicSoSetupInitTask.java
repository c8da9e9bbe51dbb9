/*
 * Delegates app-creation setup entirely to DynamicSoInit.init; the application argument is not
 * used.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.station.appinit.callback.AppCreateCallback;

public class DynamicSoSetupInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        com.valdanor.pinduoduo.dynamic_so.DynamicSoInit.init();
    }
}
