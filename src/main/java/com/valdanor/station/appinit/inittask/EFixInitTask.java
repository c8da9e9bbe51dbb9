/*
 * At application creation, loads startup patches through StartupPatchLoader with an
 * EfixAdapterImpl adapter, using the application from PddActivityThread rather than the one passed
 * in.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;

import com.android.efix.load.StartupPatchLoader;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.efix.EfixAdapterImpl;

public class EFixInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        initEFix();
    }

    private void initEFix() {
        Application application = PddActivityThread.getApplication();
        // When PddActivityThread has no application yet, patch loading is skipped instead of being
        // called with null.
        if (application != null) {
            StartupPatchLoader.loadPatchOnStartup(new EfixAdapterImpl(), application);
        }
    }
}
