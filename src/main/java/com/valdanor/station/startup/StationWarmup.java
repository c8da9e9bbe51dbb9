package com.valdanor.station.startup;

import android.app.PddActivityThread;
import android.content.Context;

/**
 * Opens, off the main thread, the store the first screen reads at every start, so that
 * StartActivity finds it loaded.
 */
public class StationWarmup {

    /** The "setting" preferences hold the first-launch flag that StartActivity checks. */
    public static void warmUp() {
        PddActivityThread.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }
}
