/*
 * Supplies the core tracker interface by routing each facility to an existing implementation.
 * Event-track builders come from EventTrackSafetyUtils for a Context or Fragment, and error
 * builders from PddReportTrack.create(). The report listener is the PMMReport singleton, and the
 * KV reporter is taken from a shared DummyTrackerImpl.
 */
package com.valdanor.station.appinit.core;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.core.track.api.IEventTrack;
import com.valdanor.core.track.api.KvReporter;
import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.impl.DummyTrackerImpl;
import com.valdanor.core.track.impl.TrackerProvider;
import com.valdanor.pinduoduo.common.track.EventTrackSafetyUtils;
import com.valdanor.pinduoduo.common.track.PddReportTrack;
import com.valdanor.pinduoduo.pmm.PMMReport;

public class StationTrackerImpl implements TrackerProvider {
    /**
     * One DummyTrackerImpl, created when the class loads, backs every getReporter call.
     */
    private static final DummyTrackerImpl dummyTracker = new DummyTrackerImpl();

    @Override
    public IEventTrack getEventTrack() {
        // A new stateless anonymous IEventTrack is built on each call.
        return new IEventTrack() {
            @Override
            public Builder with(Context context) {
                return EventTrackSafetyUtils.with(context);
            }

            @Override
            public Builder with(Fragment fragment) {
                return EventTrackSafetyUtils.with(fragment);
            }
        };
    }

    @Override
    public ErrorBuilder getBuilder() {
        return PddReportTrack.create();
    }

    @Override
    public KvReporter getReporter() {
        return dummyTracker.getReporter();
    }

    @Override
    public ReportListener getListener() {
        return PMMReport.getInstance();
    }
}
