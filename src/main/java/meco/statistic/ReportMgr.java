/*
 * Process-wide holder of the MecoReporter that every IDKeyReport forwards to; it starts with a
 * DummyReporter, and init swaps in the real one.
 */
package meco.statistic;

import com.android.meco.core.track.MecoReporter;

import meco.statistic.idkey.DummyReporter;

public class ReportMgr {

    private static final ReportMgr instance = new ReportMgr();

    public static ReportMgr getInstance() {
        return instance;
    }

    private MecoReporter reporter = new DummyReporter();

    public MecoReporter getReporter() {
        return reporter;
    }

    /**
     * Rejects null, so getReporter never returns null.
     */
    public void init(MecoReporter reporter) {
        if (reporter == null) {
            throw new IllegalArgumentException("reporter can not be null");
        }
        this.reporter = reporter;
    }

    private ReportMgr() {
    }
}
