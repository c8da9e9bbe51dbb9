/*
 * Logs one line, then passes the Application from PddActivityThread to a library entry point at
 * app creation; the onAppCreate argument is not used.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.appinit.callback.AppCreateCallback;

public class DokoDoorInitTask implements AppCreateCallback {
    private static void initDokoDoor() {
        PLog.i("DokoDoorInitTask","initReflect");
        xmg.mobilebase.utils.dokodoor.a.a_2.a(PddActivityThread.getApplication());
    }

    @Override
    public void onAppCreate(Application application) {
        initDokoDoor();
    }
}
