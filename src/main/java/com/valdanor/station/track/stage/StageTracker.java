package com.valdanor.station.track.stage;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.coldstart.AppStartMonitor;

/**
 * Records that the start reached a stage, as a point of the cold-start record.
 */
public class StageTracker {

    public static void track(String stage) {
        PLog.i("StageTracker", "stage " + stage);
        AppStartMonitor.getInstance().recordPointNow(stage);
    }
}
