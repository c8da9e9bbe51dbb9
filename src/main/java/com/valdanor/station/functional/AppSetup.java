package com.valdanor.station.functional;

import android.app.PddActivityThread;

import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.station.appinit.inittask.GalerieInitTask;

/**
 * Set-up that the screens which upload photos (hand-out, returns, unpack check, feedback, work
 * orders) make on creation: the upload service gets the station's upload parameters when the
 * start has not given them in this process.
 */
public final class AppSetup {

    private AppSetup() {
    }

    public static synchronized void init() {
        if (GalerieService.getInstance().getGalerieInnerImpl() == null) {
            new GalerieInitTask().onAppCreate(PddActivityThread.getApplication());
        }
    }

    public static void setup() {
        init();
    }
}
