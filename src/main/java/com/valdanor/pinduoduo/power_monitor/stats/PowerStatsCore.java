/*
 * Measures power use per monitored scene by taking snapshots from a set of PowerFeature collectors
 * when a scene starts and ends, then turning the difference into PowerRecords for PowerReporter.
 * startRecord lazily initialises the collectors, the reporter and the event listener on the first
 * scene, registers the scene with every feature and stores a start snapshot on an IO thread.
 * stopRecord takes an end snapshot, records it as page_out, and tears everything down once no
 * scene is active. Scenes whose MonitorParams ask for timer collection also get periodic records
 * from collectTimerData. State-change events are forwarded to AppStateMonitor.
 */
package com.valdanor.pinduoduo.power_monitor.stats;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power_api.service.MonitorTarget;
import com.valdanor.pinduoduo.power_api.service.config.MonitorParams;
import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.event.Event;
import com.valdanor.pinduoduo.power_monitor.event.EventManager;
import com.valdanor.pinduoduo.power_monitor.event.IEventListener;
import com.valdanor.pinduoduo.power_monitor.feature.BatteryPowerFeature;
import com.valdanor.pinduoduo.power_monitor.feature.CpuPowerFeature;
import com.valdanor.pinduoduo.power_monitor.feature.NetworkPowerFeature;
import com.valdanor.pinduoduo.power_monitor.feature.OtherPowerFeature;
import com.valdanor.pinduoduo.power_monitor.feature.PowerFeature;
import com.valdanor.pinduoduo.power_monitor.feature.ScreenPowerFeature;
import com.valdanor.pinduoduo.power_monitor.utils.NetSpeedUtils;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PowerStatsCore implements IEventListener {
    private static final String TAG = "PowerStatsCore";

    /**
     * Ids this listener subscribes to; onEvent acts only on 1, 2 and 4, so 3 and 5 arrive and are
     * ignored.
     */
    private final int[] eventIds = new int[]{1, 2, 3, 4, 5};

    /**
     * Holder idiom: the instance is built when getInstance first touches InstanceHolder, and JVM
     * class initialisation keeps that to one instance.
     */
    private static class InstanceHolder {
        private static final PowerStatsCore instance = new PowerStatsCore();
    }

    public static PowerStatsCore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Static monitor guarding scene bookkeeping across startRecord, stopRecord and the teardown
     * check in the stop task.
     */
    final static Lock lock = new ReentrantLock();

    /**
     * True from the first startRecord until teardown; collectSnapshot returns null whenever it is
     * false.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean timerRunning = new AtomicBoolean(false);
    private final Map<String, PowerFeature> collectors = new ConcurrentHashMap<>();
    /**
     * Per-scene baseline snapshot; the timer replaces it on each tick, so it always holds the most
     * recent snapshot for that scene.
     */
    private final Map<String, PowerSession> startSnapshots = new ConcurrentHashMap<>();
    private final Map<String, MonitorParams> monitorParams = new ConcurrentHashMap<>();
    /**
     * Filled synchronously in startRecord, whereas startSnapshots is filled later on an IO thread;
     * teardown is decided from this set.
     */
    private final Set<String> activeScenes =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ScheduledFuture<?> timerFuture;

    private PowerProfile profile;
    private PowerReporter reporter;

    /**
     * Read once when the singleton is built; later changes to the feature flag are not seen.
     */
    private final boolean isEnabled = PowerUtils.isPowerFeatureEnabled();

    /**
     * Safe to call again after release: the profile is reused and initCollectors refills the
     * cleared map. Each call builds a new reporter, so records still buffered in the previous one
     * are no longer reachable.
     */
    public void init() {
        if (!PowerSdk.getInstance().isIntervalDataReportEnabled()) {
            return;
        }
        if (profile == null) {
            profile = new PowerProfile(NewBaseApplication.getContext());
        }
        initCollectors();

        EventManager.getInstance().addListener(this);

        createReporter();
    }

    private void createReporter() {
        reporter = new PowerReporter();
    }

    public void openTimerColl() {
        Logger.i(TAG, "openTimerColl");
        timerRunning.set(true);
        // Periodic task with initial delay and period from NetSpeedUtils; the future is kept so
        // releaseTimerColl can cancel it.
        timerFuture = ThreadPool.getInstance().periodTask(ThreadBiz.Papm,
                "PowerStatsCore#init",
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG, "collectLoopFeature call");
                        collectTimerData();
                    }
                },
                NetSpeedUtils.getCalDelayInitMills(),
                NetSpeedUtils.getCalTaskIntervalMills());
    }

    public void releaseTimerColl() {
        Logger.i(TAG, "releaseTimerColl");
        if (timerFuture != null) {
            // cancel(true) may interrupt a collection that is already running.
            timerFuture.cancel(true);
        }
        timerRunning.set(false);
    }

    public void release() {
        Logger.i(TAG, "release");
        releaseTimerColl();
        EventManager.getInstance().removeListener(this);
        collectors.clear();
    }

    private PowerSession collectSnapshot() {
        if (!started.get()) {
            return null;
        }
        try {
            long start = PowerUtils.getElapsedRealtimeMillis();
            Logger.i(TAG, "COLLECT, mCollectors == " + collectors);
            PowerSession snapshot = new PowerSession();
            snapshot.label = PowerUtils.getTimestampString();
            for (Map.Entry<String, PowerFeature> collector : collectors.entrySet()) {
                PowerFeature feature = collector.getValue();
                // One unsupported feature aborts the whole snapshot with null, whereas a feature
                // whose collectData fails is only logged and the snapshot is still returned.
                if (!feature.isSupported()) {
                    Logger.i(TAG, "coll return by not available " + feature);
                    return null;
                }
                boolean res = collector.getValue().collectData(snapshot);
                if (!res) {
                    Logger.i(TAG, " failed to collect " + collector.getKey());
                }
            }
            Logger.i(TAG, "COLLECT cost " + (PowerUtils.getElapsedRealtimeMillis() - start));
            return snapshot;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    private void collectTimerData() {
        Logger.i(TAG, "collectDataTimer call");
        // The switch is re-checked on every tick, so turning it off stops timer records without
        // cancelling the task.
        if (!PowerSdk.getInstance().isIntervalDataReportEnabled()) {
            Logger.i(TAG, "collectDataTimer return by ab");
            return;
        }

        PowerSession powerSession = collectSnapshot();
        for (Map.Entry<String, PowerSession> record
                : startSnapshots.entrySet()) {
            String sceneFlag = record.getKey();
            MonitorParams monitorParam
                    = (MonitorParams) NullSafeOps.safeMapGet(monitorParams, sceneFlag);
            // Scenes without params, or whose params don't ask for timer collection, get no
            // periodic records.
            if (monitorParam == null || !monitorParam.isNeedTimerColl()) {
                Logger.i(TAG, sceneFlag + " do nt need timer coll");
                continue;
            }

            PowerSession startSnapShot = record.getValue();
            // A null snapshot leaves every baseline unchanged. Scenes whose start snapshot has not
            // landed yet are absent from the map and are skipped.
            if (powerSession != null && startSnapShot != null) {
                recordPowerRecord("timer", sceneFlag, powerSession, startSnapShot);
                // Replacing the baseline makes each record cover one span: a start at t0, ticks at
                // t1 and t2 and a stop at t3 give timer records t0–t1 and t1–t2, then page_out
                // t2–t3.
                NullSafeOps.safeMapPut(startSnapshots, sceneFlag, powerSession);
            }
        }
    }

    /**
     * Fills only an empty map and only once a profile exists; "other" is added only when the
     * wakelock AB switch is on.
     */
    private void initCollectors() {
        if (collectors.isEmpty() && profile != null) {
            NullSafeOps.safeMapPut(collectors, "cpu", new CpuPowerFeature(profile));
            NullSafeOps.safeMapPut(collectors, "net", new NetworkPowerFeature(profile));
            NullSafeOps.safeMapPut(collectors, "screen", new ScreenPowerFeature(profile));
            NullSafeOps.safeMapPut(collectors, "battery", new BatteryPowerFeature(profile));
            if (PowerAbUtils.isAddWakelockFeatureEnabled()) {
                NullSafeOps.safeMapPut(collectors, "other", new OtherPowerFeature(profile));
            }
        }
    }

    public boolean startRecord(MonitorTarget monitorTarget, String name, MonitorParams params) {
        Logger.i(TAG, "startRecord");
        if (!PowerSdk.getInstance().isIntervalDataReportEnabled()) {
            Logger.i(TAG, "startRecord return by ab");
            return false;
        }

        synchronized (lock) {
            // Starting the same label and name twice yields one flag, so both calls share a single
            // entry in every map.
            final String sceneFlag = buildSceneFlag(monitorTarget.getLabel(), name);
            Logger.i(TAG, "sceneFlag == " + sceneFlag);
            Logger.i(TAG, "MonitorParams ==" + params);

            // Runs only for the first scene after an idle period: init, then every feature's
            // startRecord once. addScene below runs for each scene.
            if (!started.get()) {
                Logger.i(TAG, "START");
                started.set(true);
                init();
                for (PowerFeature feature : collectors.values()) {
                    feature.startRecord(null);
                }
            }
            for (PowerFeature feature : collectors.values()) {
                feature.addScene(sceneFlag);
            }
            activeScenes.add(sceneFlag);

            // Without params the scene never triggers the timer; a running timer is not started a
            // second time.
            if (params != null) {
                NullSafeOps.safeMapPut(monitorParams, sceneFlag, params);
                if (!timerRunning.get() && params.isNeedTimerColl()) {
                    openTimerColl();
                }
            }

            // The snapshot lands after this method returns. A stopRecord that arrives before then
            // finds no baseline and writes no page_out record.
            ThreadPool.getInstance().ioTask(ThreadBiz.HX, "PowerStatsCore#startRecord",
                    new Runnable() {
                        @Override
                        public void run() {
                            PowerSession startSnapShot = collectSnapshot();
                            Logger.i(TAG, "startRecord sceneFlag == " + sceneFlag
                                    + ", startSnapShot == " + startSnapShot);
                            if (null != startSnapShot) {
                                NullSafeOps.safeMapPut(startSnapshots, sceneFlag, startSnapShot);
                            }
                        }
                    });
        }
        return true;
    }

    @Override
    public int[] getEventIds() {
        // Returns a copy so callers cannot change the subscription ids.
        return eventIds.clone();
    }

    public boolean stopRecord(MonitorTarget monitorTarget, String name) {
        if (!PowerSdk.getInstance().isIntervalDataReportEnabled()) {
            Logger.i(TAG, "stopRecord return by ab");
            return false;
        }

        synchronized (lock) {
            String sceneFlag = buildSceneFlag(monitorTarget.getLabel(), name);
            // The scene is removed under the lock; the removed snapshot is carried into the task,
            // which runs after the lock is released.
            PowerSession startSnapShot = startSnapshots.remove(sceneFlag);
            activeScenes.remove(sceneFlag);
            Logger.i(TAG, "stopRecord sceneFlag == " + sceneFlag
                    + ", startSnapShot == " + startSnapShot);

            MonitorParams monitorPar
                    = (MonitorParams) NullSafeOps.safeMapGet(monitorParams, sceneFlag);
            if (monitorPar != null) {
                monitorParams.remove(sceneFlag);
                // The timer stops only when no remaining scene's params ask for timer collection.
                if (timerRunning.get() && !hasTimerParams()) {
                    releaseTimerColl();
                }
            }

            // Snapshot and record work run outside the lock; only the teardown check below
            // re-enters it.
            ThreadPool.getInstance().ioTask(ThreadBiz.Papm, "PowerStatsCore#stopRecord", new Runnable() {
                @Override
                public void run() {
                    // page_out is written only when a start snapshot had arrived for this scene.
                    if (startSnapShot != null) {
                        PowerSession powerSession = collectSnapshot();
                        if (powerSession != null) {
                            recordPowerRecord("page_out", sceneFlag, powerSession, startSnapShot);
                        }
                    }

                    // Checked on the IO thread under the lock after the record is written; with
                    // no active scenes left everything is released.
                    synchronized (lock) {
                        // The IO task may run after another startRecord has added a scene; in that
                        // case the set is non-empty and nothing is torn down.
                        if (activeScenes.isEmpty()) {
                            // Every feature stops recording before release() clears collectors.
                            for (PowerFeature feature : collectors.values()) {
                                feature.removeScene(sceneFlag);
                                feature.stopRecord(null);
                            }
                            // Cleared so the next startRecord runs init and each feature's
                            // startRecord again.
                            started.set(false);
                            release();
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * True if any remaining scene's params ask for timer collection.
     */
    private boolean hasTimerParams() {
        for (Map.Entry<String, MonitorParams> param
                : monitorParams.entrySet()) {
            MonitorParams paramValue = param.getValue();
            if (paramValue != null && paramValue.isNeedTimerColl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * e.g. label "home" and name "detail" give "home@detail"; an '@' inside the label or name can
     * make two pairs share a flag.
     */
    private String buildSceneFlag(String label, String name) {
        return label + "@" + name;
    }

    @Override
    public void onEvent(Event event) {
        Logger.i(TAG, "onEvent event == " + event.id);
        // 1 sets background when iValue is 1, 2 sets screen off when iValue is 1, and both reset
        // the system mode to 0; 4 marks charging when iValue is 0.
        switch (event.id) {
            case 1:
                AppStateMonitor.getInstance().setBackground(event.iValue == 1);
                AppStateMonitor.getInstance().setSysMode(0);
                break;
            case 2:
                AppStateMonitor.getInstance().setScreenOff(event.iValue == 1);
                AppStateMonitor.getInstance().setSysMode(0);
                break;
            case 4:
                AppStateMonitor.getInstance().setCharging(event.iValue == 0);
                break;
        }
    }

    private void recordPowerRecord(String reportMoment, String sceneFlag, PowerSession endRecord, PowerSession startRecord) {
        Logger.i(TAG, "recordPowerData momentType == " + reportMoment
                + ", sceneFlag == " + sceneFlag);
        PowerRecord powerRecord = new PowerRecord();
        powerRecord.setSceneInfo(sceneFlag);

        double total = 0;
        // Features that are not available add nothing to the total; this checks isAvailable,
        // unlike collectSnapshot, which checks isSupported.
        for (Map.Entry<String, PowerFeature> feature : collectors.entrySet()) {
            PowerFeature featureObj = feature.getValue();
            if (!featureObj.isAvailable()) {
                Logger.i(TAG, "return by calc not available " + featureObj);
                continue;
            }
            total += featureObj.calcPower(endRecord, startRecord, powerRecord);
        }
        // createTime is the baseline's start time; for timer-rebased scenes that is the previous
        // tick, not the scene start.
        powerRecord.createTime = startRecord.startTime;
        powerRecord.duration = endRecord.startTime - startRecord.startTime;
        powerRecord.totalPower = total;
        powerRecord.reportMoment = reportMoment;

        // The charge counter is looked up by scene flag in the end snapshot; when it is absent,
        // chargeDiff and current keep their defaults.
        Long batteryVal = (Long) NullSafeOps.safeMapGet(endRecord.extraData.extraCounts, sceneFlag);

        if (batteryVal != null) {
            powerRecord.chargeDiff = UnboxGuard.unboxLong(batteryVal);
            // Treats duration as milliseconds and converts it to hours: 1,800,000 ms gives dt =
            // 0.5, so a chargeDiff of -100 gives current = 200. A zero duration leaves current
            // unset.
            float dt = powerRecord.duration * 1.0f / 1000 / 3600;
            if (dt > 0) {
                powerRecord.current = Math.abs(powerRecord.chargeDiff) * 1.0f / dt;
            }
        }
        // The temperature difference is recorded only when both snapshots have extra data enabled.
        if (endRecord.extraData.enabled && startRecord.extraData.enabled) {
            powerRecord.temperatureDiff = endRecord.extraData.temperature - startRecord.extraData.temperature;
        }
        // Thermal counts are differenced only when the power feature flag was on at construction.
        if (isEnabled) {
            powerRecord.serveCnt = endRecord.extraData.severeCount - startRecord.extraData.severeCount;
            powerRecord.criticalCnt = endRecord.extraData.criticalCount - startRecord.extraData.criticalCount;
            powerRecord.emergencyCnt = endRecord.extraData.emergencyCount - startRecord.extraData.emergencyCount;
        }

        // reporter is null until init has run, and the record is dropped in that case.
        if (reporter != null) {
            reporter.addRecord(powerRecord);
        }

        // 每次record结束都尝试上报
        boolean isReport = reportPowerData();
        Logger.i(TAG, "reportPowerData result == " + isReport);
    }

    private boolean reportPowerData() {
        Logger.i(TAG, "reportPowerData call");
        if (reporter == null) {
            return false;
        }
        return reporter.tryReport();
    }

}
