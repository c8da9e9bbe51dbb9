/*
 * Buffers PowerRecord results and sends them to the PMM tracker in batches, at most once per
 * reportInterval. addRecord appends a record and trims the buffer to a configured cap, dropping
 * the oldest first. tryReport checks the throttle, sends every buffered record through
 * reportRecords and then empties the buffer. Both public methods are synchronized, so trimming and
 * clearing cannot interleave.
 */
package com.valdanor.pinduoduo.power_monitor.stats;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.utils.NetSpeedUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PowerReporter {
    private static final String TAG = "PowerReporter";
    private final List<PowerRecord> records = new CopyOnWriteArrayList<>();
    private final long reportInterval;
    /**
     * Starts at 0, so the first tryReport with records is not held back by the interval.
     */
    private long lastReportTime;

    public PowerReporter() {
        reportInterval = NetSpeedUtils.getReportDelayInitMills();
    }

    private void reportRecords() {
        long pmmId = PowerSdk.getInstance().getIntervalPmmCode();
        Logger.i(TAG, "report pmmId == " + pmmId);
        // With no positive report id nothing is sent, yet tryReport still clears the buffer after
        // this returns.
        if (pmmId <= 0) {
            return;
        }
        int succCount = 0;
        Iterator iterator = NullSafeOps.safeListIterator(records);
        while (iterator.hasNext()) {
            PowerRecord record = (PowerRecord) iterator.next();
            if (null != record) {
                try {
                    Logger.i(TAG, "report data == " + record.createTime);
                    CustomReport customReport = new CustomReport.CustomReportBuilder()
                            .setReportId(pmmId)
                            .setTags(record.generateTags())
                            .setFloatFields(record.generateFloatValue())
                            .setLongFields(record.generateLongValues())
                            .build();
                    ITracker.PMMReport().report(customReport);
                    succCount ++;
                } catch (Throwable e) {
                    Logger.e(TAG, "reportPowerRecord to PMM failed", e);
                }
            }
        }
        Logger.i(TAG, "rp records " + succCount + "/" + NullSafeOps.safeListSize(records));
    }

    public synchronized boolean tryReport() {
        boolean result = false;
        if (!records.isEmpty()) {
            // When throttled the records stay buffered and are sent by a later call once the
            // interval has passed.
            if (System.currentTimeMillis() - lastReportTime < reportInterval) {
                Logger.i(TAG, "report return by interval");
                return false;
            }
            lastReportTime = System.currentTimeMillis();

            reportRecords();
            // Cleared whether all, some or none of the records were sent.
            records.clear();
            result = true;
        }
        return result;
    }

    public synchronized void addRecord(PowerRecord record) {
        records.add(record);
        int maxRecords = NetSpeedUtils.getRecordMaxValueMills();
        if (NullSafeOps.safeListSize(records) > maxRecords) {
            Logger.i(TAG, "power records " + NullSafeOps.safeListSize(records)
                    + " has exceed " + maxRecords + ", shrink...");
            // Removes from the front, so the newest records survive; e.g. with a cap of 5 and 6
            // buffered, index 0 is dropped once.
            while (NullSafeOps.safeListSize(records) > maxRecords) {
                records.remove(0);
            }
        }
        Logger.i(TAG, "recordPowerData record => " + records);
    }
}
