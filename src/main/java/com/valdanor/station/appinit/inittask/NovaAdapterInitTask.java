/*
 * Initializes NovaAdapter with the application, a NovaAdaptorDelegate and the libtitan.so library
 * name. StartupUtils.ready is set only when this succeeds.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.basiccomponent.nova_adaptor.NovaAdapter;
import com.valdanor.core.log.Logger;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.NovaAdaptorDelegate;
import com.valdanor.station.util.StartupUtils;

public class NovaAdapterInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        int ret = NovaAdapter.init(application, new NovaAdaptorDelegate(), "libtitan.so");
        // A return of 0 means success. Any nonzero code is logged with its value and leaves
        // StartupUtils.ready unchanged.
        if (ret == 0) {
            Logger.i("NovaAdapterInitTask", "NovaAdaptor init success");
            StartupUtils.ready = true;
        } else {
            Logger.e("NovaAdapterInitTask", "NovaAdaptor init fail, ret:%d", ret);
        }
    }
}
