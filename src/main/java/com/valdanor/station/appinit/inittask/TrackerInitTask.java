/*
 * Hooks up reporting at application creation. The StationPmmTracker singleton is added to
 * ReportManager, and its first getInstance call also registers it as the PMMReport callback.
 * StationTrackerImpl is then registered with TrackerRegistry.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.track.TrackerRegistry;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.StationTrackerImpl;
import com.valdanor.station.report.ReportManager;

public class TrackerInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        // PMM
        ReportManager.getInstance().addTracker(StationPmmTracker.getInstance());

        TrackerRegistry.register(StationTrackerImpl.class);
    }
}
