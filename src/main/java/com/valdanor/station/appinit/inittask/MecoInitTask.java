/*
 * Sets up Meco at application creation in whatever process runs this task, passing the process
 * suffix and whether this is the main process.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.web.init.MecoConfigSource;
import com.valdanor.station.web.init.MecoLoggerAdapter;
import com.valdanor.station.web.init.MecoProviderImpl;

import meco.core.InternalMeco;
import garnolix.runtime.RuntimeDispatcher;
import garnolix.setup.MecoSetup;

public class MecoInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        // The main-process check is taken once and passed into MecoSetup.init together with the
        // suffix from StartupUtils.
        boolean isMainProcess = ProcessUtils.isMainProcess();
        MecoSetup.init(StartupUtils.getProcessSuffix(application), isMainProcess, application);
        // The runtime dispatcher starts only in the render process; otherwise setup
        // stops after MecoSetup.init.
        if (InternalMeco.isRenderProcess(application)) {
            // Two of the arguments are passed as null. The provider is the shared MecoProviderImpl
            // instance, while logging and config each get a new adapter object.
            RuntimeDispatcher.init(application, null, MecoProviderImpl.getSharedInstance(), new MecoLoggerAdapter(), null, new MecoConfigSource());
        }
    }
}
