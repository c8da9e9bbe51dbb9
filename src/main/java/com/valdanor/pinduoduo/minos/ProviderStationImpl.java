/*
 * Supplies the Minos v2 framework with its collaborators: a ForegroundMonitor as the idle monitor,
 * a DeviceScoresProvider as the metric reader, a reporter that forwards to PMMReport, and the
 * ScoreUpdater singleton as control. The monitor and metric reader are built once under
 * double-checked locking on volatile fields. The reporter is built on first use without a lock.
 * init schedules a delayed score update that runs only while getIdleMonitor reports the app in the
 * foreground.
 */
package com.valdanor.pinduoduo.minos;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.minos.v2.AbstractProvider;
import com.valdanor.pinduoduo.minos.v2.Minos;
import com.valdanor.pinduoduo.minos.v2.MinosControl;
import com.valdanor.pinduoduo.minos.v2.updater.ScoreUpdater;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

public class ProviderStationImpl extends AbstractProvider {

    private volatile Minos.IdleMonitor foregroundProvider = null;
    private volatile Minos.MetricReader socInfoProvider = null;
    private volatile Map<String, Class<?>> classCache = null;

    private volatile Minos.Reporter reporter = null;

    /**
     * Skips the update while the app is in the background; calling getIdleMonitor here also
     * creates the ForegroundMonitor if nothing has requested it yet.
     */
    private void updateTaskScore() {
        if (!getIdleMonitor().isForeground()) {
            return;
        }
        Minos.updateScore(false);
    }

    @Override
    public void init() {
        // The delay argument is 10 * 1000 = 10000, and the task runs on the BS thread business
        // group.
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "Minos#updateTaskScore",
                this::updateTaskScore,
                10 * 1000);
    }


    @Override
    public Minos.IdleMonitor getIdleMonitor() {
        // The first check avoids locking after initialization, and the second check inside the
        // lock stops two threads from each building a monitor.
        if (foregroundProvider == null) {
            synchronized (Minos.IdleMonitor.class) {
                if (foregroundProvider == null) {
                    foregroundProvider = new ForegroundMonitor();
                    Logger.i("Minos.ProviderStationImpl", "provider foreground");
                }
            }
        }
        return foregroundProvider;
    }

    @Override
    public Minos.Reporter getReporter() {
        if (reporter == null) {
            // The five reporter arguments map one-to-one onto the CustomReport builder fields, and
            // the built report goes to PMMReport.
            reporter = (reportId, tags, extras, floatFields, longFields) -> {
                CustomReport.CustomReportBuilder reportBuilder = new CustomReport.CustomReportBuilder()
                        .setReportId(reportId).setTags(tags).setExtras(extras)
                        .setFloatFields(floatFields).setLongFields(longFields);
                ITracker.PMMReport().report(reportBuilder.build());
            };
            Logger.i("Minos.ProviderStationImpl", "provider reporter");
        }

        return reporter;
    }

    @Override
    public Minos.MetricReader getMetricReader() {
        // Same double-checked pattern as getIdleMonitor, locking on the MetricReader class object.
        if (socInfoProvider == null) {
            synchronized (Minos.MetricReader.class) {
                if (socInfoProvider == null) {
                    socInfoProvider = new DeviceScoresProvider();
                    Logger.i("Minos.ProviderStationImpl", "provider socInfo");
                }
            }
        }
        return socInfoProvider;
    }


    @Override
    public MinosControl getControl() {
        // Nothing is cached here; each call returns ScoreUpdater.getInstance().
        return ScoreUpdater.getInstance();
    }
}
