/*
 * Samples computed PowerState values into a bounded list of parameter maps saved through
 * PowerMonitorStorage, and uploads that list when flush is called. The constructor reloads the
 * saved list, so entries survive restarts until they are uploaded. record adds an entry only when
 * recording is enabled and a random draw hits. flush, gated by its own switch, sends each entry
 * through a PerfTracker and a PMM custom report, then removes the sent entries and rewrites
 * storage.
 */
package com.valdanor.pinduoduo.power_monitor.level;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power.base.util.PowerMonitorStorage;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.data.PowerReport;
import com.valdanor.pinduoduo.power_monitor.stats.PowerConfig;
import com.valdanor.pinduoduo.power_monitor.utils.PerfTracker;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

class PowerReporter {
    private static final String TAG = "Level.PowerReporter";
    /**
     * addRecord drops the oldest entries beyond this cap.
     */
    private static final int MAX_REGULAR_POWER_RECORDS = 20;
    private static final String TABLE_LEVEL = "pdd_power_statistics";
    private static final String KEY_TYPE = "type";
    private static final String BIZ_APP = "biz_app";
    private static final String APP_NAME = "pdd";
    private static final String KEY_ID = "pdd_id";
    private static final String KEY_VERSION = "app_version";
    private static final String KEY_SYS_VER = "system_version";
    private static final String KEY_ROM_VER = "rom_version";
    private static final String EVENT_LEVEL = "10";

    private int pmmFailCount = 0;
    private final List<Map<String, Object>> records;
    private final boolean enableRecord;
    private final boolean reportToPmm;
    private final boolean enabled;
    private final int randomRange;
    private final Random random;
    private PerfTracker tracker;

    public PowerReporter() {
        records = new CopyOnWriteArrayList<>();
        enabled = PowerAbUtils.isLevelDataReportEnabled();
        enableRecord = PowerAbUtils.isPowerRecordEnabled();
        reportToPmm = true;
        records.clear();
        List<Map<String, Object>> recs = parseRecords(PowerMonitorStorage.getLevelRegularPowerData());
        records.addAll(recs);
        // Read once; sampleHit draws from this range on every record call.
        this.randomRange = PowerConfig.getInstance().getInt("power_record_random_range", 12);
        this.random = new Random();
        Logger.i(TAG, "init data records, regular " + NullSafeOps.safeListSize(records) +
                ", mEnablePowerRecord == " + enableRecord);
    }

    private boolean sampleHit() {
        // nextInt returns 0 to randomRange-1, so matching 1 hits once in randomRange draws on
        // average, 1 in 12 by default; a range of 1 never hits, and 0 or less makes nextInt throw.
        return 1 == this.random.nextInt(randomRange);
    }

    private List<Map<String, Object>> parseRecords(String original) {
        List<Map<String, Object>> ret = null;
        // Null, empty or unparsable stored data yields an empty list, so construction does not
        // fail.
        if (original != null && !TextUtils.isEmpty(original)) {
            try {
                ret = PowerUtils.parseJsonArrayToMaps(original);
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
        return ret == null ? new ArrayList<>() : ret;
    }

    private void addRecord(PowerReport report) {
        // After appending, entries are removed from the front until the 20 newest remain; for
        // example, 21 entries lose the oldest one. The whole list is then saved in its toString
        // form.
        List<Map<String, Object>> cur = records;
        Map<String, Object> params = report.toParams();
        cur.add(params);
        if (NullSafeOps.safeListSize(cur) > MAX_REGULAR_POWER_RECORDS) {
            Logger.i(TAG, "regular power records " + NullSafeOps.safeListSize(cur) + " has exceed " + MAX_REGULAR_POWER_RECORDS + ", shrink...");

            while (NullSafeOps.safeListSize(cur) > MAX_REGULAR_POWER_RECORDS) {
                cur.remove(0);
            }
        }

        PowerMonitorStorage.setLevelRegularPowerData(cur.toString());
        Logger.i(TAG, "regular power record => " + params);
    }

    private void reportRecords() {
        Logger.i(TAG, "reportDataRecords mRegularPowerRecords == " + records);
        // Storage is rewritten only after an upload attempt; if entries were added meanwhile, they
        // are kept and saved, otherwise storage is cleared.
        if (!records.isEmpty()) {
            reportRegularRecords();
            // cleanup: only the uploaded records are removed; keep any added meanwhile persisted
            PowerMonitorStorage.setLevelRegularPowerData(records.isEmpty() ? "" : records.toString());
        }
    }

    private PerfTracker createTracker(String scene) {
        // Every uploaded row carries these device and build fields, followed by the record's own
        // keys.
        return new PerfTracker(TABLE_LEVEL)
                .append(KEY_TYPE, scene)
                .append(BIZ_APP, APP_NAME)
                .append(KEY_ID, AppSession.getInstance().getDeviceId())
                .append(KEY_VERSION, AppBuildConfig.buildNumber)
                .append(KEY_SYS_VER, Build.VERSION.SDK_INT)
                .append(KEY_ROM_VER, RomOsUtil.getRomVersion());
    }

    private PerfTracker getTracker() {
        // A fresh tracker is created per record, so appended fields do not carry over.
        tracker = createTracker(EVENT_LEVEL);
        return tracker;
    }

    private int reportRegularRecords() {
        int counter = 0;
        // Iterates a copy, so entries appended during the loop are neither sent nor removed.
        List<Map<String, Object>> sent = new ArrayList<>(records);

        for (Map<String, Object> record : sent) {

            try {
                PerfTracker report = getTracker();

                for (Map.Entry<String, Object> item : record.entrySet()) {
                    report.append(item.getKey(), item.getValue());
                }

                Logger.d(TAG, "rp p: " + report.track());
                // counter counts only tracker sends; an exception in one entry is logged and the
                // loop goes on.
                counter++;

            } catch (Exception e) {
                Logger.e(TAG, "reportPowerRecord: ", e);
            }

            if (reportToPmm) {
                boolean ret = false;
                try {
                    CustomReport.CustomReportBuilder builder = PowerReport.buildReport(record);
                    if(builder != null){
                        CustomReport report = builder.build();
                        ITracker.PMMReport().report(report);
                        ret = true;
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, "reportPowerRecord to PMM failed", e);
                }

                // A null builder or a thrown error counts as a PMM failure; pmmFailCount stops
                // growing at 5.
                if(!ret) {
                    if (pmmFailCount < 5) {
                        pmmFailCount++;
                    }
                }
            }
        }

        // Every copied entry is removed, including those whose upload failed.
        records.removeAll(sent);
        Logger.i(TAG, "rp records " + counter + "/" + NullSafeOps.safeListSize(sent));
        return counter;
    }

    public void flush() {
        // When level data reporting is off, stored records are neither uploaded nor cleared.
        if(!enabled) {
            return;
        }

        long cost = PowerUtils.getElapsedRealtimeMillis();
        reportRecords();
        cost = PowerUtils.getElapsedRealtimeMillis() - cost;
        Logger.i(TAG, "rp cost " + cost);
    }

    public boolean record(PowerState data) {
        // Returns false without side effects when recording is off or the draw misses. Otherwise
        // the mode's consumers are aggregated first, the state fields are copied in, and the
        // report is stored.
        if (enableRecord && sampleHit()) {
            long cost = PowerUtils.getElapsedRealtimeMillis();
            PowerReport report = new PowerReport();
            report.aggregate(data.mode.getConsumers());
            report.copyFrom(data);
            addRecord(report);
            cost = PowerUtils.getElapsedRealtimeMillis() - cost;
            Logger.i(TAG, "record power data success, cost : " + cost);
            return true;
        }
        return false;
    }

}
