/*
 * Supplies four tracking facilities through one implementable interface: event tracking, error
 * building, key-value reporting and report listening.
 */
package com.valdanor.core.track.impl;

import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.core.track.api.IEventTrack;
import com.valdanor.core.track.api.KvReporter;
import com.valdanor.core.track.api.report.ReportListener;

public interface TrackerProvider {
    IEventTrack getEventTrack();

    ErrorBuilder getBuilder();

    KvReporter getReporter();

    ReportListener getListener();
}
