/*
 * Watches power use while the app is in the background or the screen is off, and turns samples
 * into power levels that are dispatched, sampled into records and flushed on a schedule. Events
 * from EventManager update AppStateMonitor and call updateCalcTimer. Under the shared lock,
 * updateCalcTimer either starts recording and registers an AbsTimer, or unregisters it and stops
 * recording. Each timer tick runs collectAndReport, unless a foreground recheck cancels it.
 * collectAndReport gathers a PowerSession from the collectors at most once per 45 seconds, asks
 * the calculator for a PowerState, and hands it to StrategyManager and PowerReporter. start must
 * run before events arrive, because it builds the timer callback, reporter, report intervals and
 * frame listener.
 */
package com.valdanor.pinduoduo.power_monitor.level;

import com.valdanor.basiccomponent.connectivity.utils.ConnectivityUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power.base.util.PowerMonitorStorage;
import com.valdanor.pinduoduo.power_monitor.calculator.BaseCalculator;
import com.valdanor.pinduoduo.power_monitor.calculator.DefaultCalculator;
import com.valdanor.pinduoduo.power_monitor.calculator.OpCalculator;
import com.valdanor.pinduoduo.power_monitor.calculator.PowerCalculator;
import com.valdanor.pinduoduo.power_monitor.calculator.VvCalculator;
import com.valdanor.pinduoduo.power_monitor.calculator.XmCalculator;
import com.valdanor.pinduoduo.power_monitor.collector.Collector;
import com.valdanor.pinduoduo.power_monitor.collector.CpuCollector;
import com.valdanor.pinduoduo.power_monitor.collector.NetCollector;
import com.valdanor.pinduoduo.power_monitor.collector.OthersCollector;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.event.Event;
import com.valdanor.pinduoduo.power_monitor.event.EventManager;
import com.valdanor.pinduoduo.power_monitor.event.IEventListener;
import com.valdanor.pinduoduo.power_monitor.exceed.ExceedManager;
import com.valdanor.pinduoduo.power_monitor.frame.PowerFrameReporter;
import com.valdanor.pinduoduo.power_monitor.frame.StrategyManager;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.stats.PowerConfig;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.power_stats_sdk.timer.AbsTimer;
import com.valdanor.pinduoduo.power_stats_sdk.timer.IAbsTimerCallback;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reached as a singleton through getInstance. It subscribes to event ids 1 to 5, but onEvent acts
 * only on 1, 2, 4 and 5; any other id falls through to the default case.
 */
public class PowerLevelCore implements IEventListener {
    private static final String TAG = "PowerLevelCore";
    /**
     * Minimum gap, in elapsed-realtime seconds, between two collections in collectAndReport; a
     * tick that arrives sooner returns without touching lastCollectTime.
     */
    private static final long POWER_SAMPLE_INTERVAL = 45L;

    /**
     * Static, so it is shared by every instance; it serializes the start and stop decisions that
     * updateCalcTimer makes on the thread pool.
     */
    static final Lock lock = new ReentrantLock();
    private final int[] eventIds = new int[]{1, 2, 3, 4, 5};

    /**
     * True between startRecord and stopRecord; while it is false, collectPowerData returns null,
     * so no sample, level or report is produced.
     */
    private final AtomicBoolean recording = new AtomicBoolean();
    /**
     * Keyed "cpu", "net" and "other"; filled by initCollectors and emptied by release.
     */
    private final Map<String, Collector> collectors = new ConcurrentHashMap<>();

    private final PowerCalculator strategy;
    private AbsTimer timer;
    /**
     * Previous sample; the collectors and the calculator compare each new sample against it, and
     * the new sample then replaces it.
     */
    private PowerSession lastSnapshot;

    private StrategyManager frameListener;
    private IAbsTimerCallback timerCallback;
    private PowerReporter reporter;
    /**
     * Elapsed-realtime seconds of the last flush; start restores it from PowerMonitorStorage, so
     * the flush spacing carries across restarts.
     */
    private long lastReportTime;
    /**
     * Bounds, in seconds, on how far apart background flushes are; read from PowerConfig in start.
     */
    private int maxReportInterval, minReportInterval;
    /**
     * lastCollectTime is in seconds; lastRecordTime is compared with PowerSession.startTime
     * against the calc window.
     */
    private long lastCollectTime, lastRecordTime;

    /**
     * True when the last computed level was 2 or more; startRecord sets it true and stopRecord
     * sets it false, and it stretches background flush intervals in reportPowerData.
     */
    private boolean highLevel = true;

    /**
     * Level calculation needs one of these checks to pass; start also proceeds when only exceed
     * monitoring is on, and then recordPowerData returns before summarizing.
     */
    private boolean isSupported() {
        return RomOsUtil.isVivo() || PowerAbUtils.isAllLevelMonitorEnabled();
    }

    /**
     * The first ROM check wins even when the AB flag is off; the other two ROM checks are used
     * only with the flag on, and every other case falls back to DefaultCalculator.
     */
    private PowerCalculator createStrategy() {
        BaseCalculator c = null;
        if (RomOsUtil.isVivo()) {
            c = new VvCalculator();
        } else if (PowerAbUtils.isAllLevelMonitorEnabled()) {
            if (RomOsUtil.isOppo()) {
                c = new OpCalculator();
            } else if (RomOsUtil.isXiaomi()) {
                c = new XmCalculator();
            }
        }

        return c == null ? new DefaultCalculator() : c;
    }

    private void initCollectors() {
        // The isEmpty guard keeps the existing collector instances when start runs again.
        if (collectors.isEmpty()) {
            NullSafeOps.safeMapPut(collectors, "cpu", new CpuCollector());
            NullSafeOps.safeMapPut(collectors, "net", new NetCollector());
            NullSafeOps.safeMapPut(collectors, "other", new OthersCollector());
        }
    }

    private void initReporter() {
        reporter = new PowerReporter();
    }

    private void collectAndReport() {
        Logger.i(TAG, "collectAndReportData call");

        // Example: with lastCollectTime 100 and an interval of 45, any tick before second 145
        // returns here.
        if (PowerUtils.getElapsedRealtimeSeconds() < lastCollectTime + POWER_SAMPLE_INTERVAL) {
            return;
        }

        Logger.i(TAG, "do collectAndReportData");

        try {
            PowerSession latest = collectPowerData();
            if (latest != null) {
                if (lastSnapshot != null) {
                    recordPowerData(latest);
                }

                // The new sample becomes the baseline for the next tick whether or not it was
                // recorded.
                lastSnapshot = latest;
            }
        } finally {
            // Set in finally, so a failed or empty collection still waits a full interval before
            // the next try.
            lastCollectTime = PowerUtils.getElapsedRealtimeSeconds();
        }
    }

    private void updateCalcTimer() {
        // Runs on the thread pool, so callers return before the timer changes; the lock stops
        // overlapping event-driven calls from registering two timers.
        ThreadPool.getInstance().computeTask(ThreadBiz.Papm, "PowerLevelCore#updatePSCalcTimer", new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    // Either background or screen-off keeps the timer; it is stopped only when
                    // both are false.
                    boolean reqStart = AppStateMonitor.getInstance().isScreenOff() ||
                            AppStateMonitor.getInstance().isBackground();
                    if (reqStart) {
                        Logger.i(TAG, "ps calc timer req start");
                        if (timer == null) {
                            // Recording starts before the timer so the first tick has a baseline.
                            // If registration fails, timer is cleared but recording stays on; the
                            // next call then skips startRecord and tries registration again.
                            startRecord();
                            int intervalTime = AppStateMonitor.getInstance().getCalcInterval();
                            Logger.i(TAG, "ps intervalTime == " + intervalTime);
                            timer = new AbsTimer(intervalTime, timerCallback);
                            boolean ret = AbsTimer.register(timer);
                            Logger.i(TAG, "start ps timer, ret " + ret);
                            if (!ret) {
                                Logger.i(TAG, "ps timer start failed !!!");
                                timer = null;
                            }
                        }
                    } else {
                        Logger.i(TAG, "mPSCalcTimer == " + timer);
                        if (timer != null) {
                            Logger.i(TAG, "ps calc timer req stop");
                            AbsTimer.unregister(timer);
                            timer = null;
                            stopRecord();
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    private PowerSession collectPowerData() {
        if (!recording.get()) {
            return null;
        }

        try {
            long cost = PowerUtils.getElapsedRealtimeMillis();
            // Each collector fills next by comparing against lastSnapshot; a collector that
            // reports failure is logged and the rest still run. Any exception makes the method
            // return null, which collectAndReport treats as no sample.
            PowerSession next = new PowerSession();
            next.label = PowerUtils.getTimestampString();

            // An empty baseline lets the first collection after startRecord still run the
            // collectors.
            if (lastSnapshot == null) {
                lastSnapshot = new PowerSession();
            }

            Collector collector;
            for (Iterator<Map.Entry<String, Collector>> iterator = collectors.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Collector> it = iterator.next();
                collector = it.getValue();
                String id = it.getKey();
                if (collector != null) {
                    if (!collector.collectData(next, lastSnapshot)) {
                        Logger.i(TAG, " failed to collect " + id);
                        // continue collecting remaining data
                    }
                }
            }

            // When enabled, ExceedManager gets every sample, whether or not level calculation is
            // supported.
            if (PowerAbUtils.isExceedMonitorEnabled()) {
                ExceedManager.getInstance().updatePowerData(next);
            }

            cost = PowerUtils.getElapsedRealtimeMillis() - cost;
            Logger.i(TAG, "COLLECT cost " + cost);
            return next;
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    // 计算功率等级并按间隔记录
    private void recordPowerData(PowerSession latest) {

        // Called from collectAndReport before lastSnapshot is replaced, so last is the previous
        // sample and latest is the new one.
        Logger.i(TAG, "recordPowerData");

        if (!isSupported()) {
            return;
        }

        PowerSession last = lastSnapshot;
        if (last == null) {
            return;
        }

        // A null result means no level was derived; nothing is then dispatched, recorded or
        // flushed.
        PowerState result = strategy.summarize(latest, last);
        if (result == null) {
            return;
        }

        Logger.i(TAG, "result level: " + result);

        if (frameListener != null) {
            frameListener.dispatch(result);
        }

        // Example: level 1 clears the flag, so a background non-Wi-Fi flush can happen at
        // maxReportInterval instead of twice that.
        highLevel = result.level >= 2;

        // 顺便提取并记录电量数据
        if (reporter != null) {
            Logger.i(TAG, "will check record interval, a == " + latest.startTime + ", " +
                    "b == " + lastRecordTime + ", c == " + AppStateMonitor.getInstance().getCalcWindow());
            // Records at most once per calc window, measured in startTime units. With window 600,
            // startTime 1000 and lastRecordTime 500, the gap of 500 skips recording.
            // lastRecordTime advances even when sampling in record declines.
            if (latest.startTime - lastRecordTime >= AppStateMonitor.getInstance().getCalcWindow()) {
                boolean ret = reporter.record(result);
                Logger.i(TAG, "recordPowerData result == " + ret);
                lastRecordTime = latest.startTime;
            }
        }

        // The flush check runs on every summarized sample, whether or not a record was added.
        reportPowerData(latest);
    }

    // 判断并上报功率数据
    private void reportPowerData(PowerSession latest) {
        Logger.i(TAG, "reportPowerData call");
        if (reporter == null) {
            Logger.i(TAG, "report return by null");
            return;
        }

        // All values here are elapsed-realtime seconds, the same unit as lastReportTime restored
        // in start.
        long now = PowerUtils.getElapsedRealtimeSeconds();
        long elapsed = now - lastReportTime;
        if (elapsed < 60L) {
            Logger.i(TAG, "report return by expired " + elapsed);
            return;
        }

        boolean report = true;
        // In the foreground, the 60-second floor checked above is the only gate.
        if (!AppStateMonitor.getInstance().isBackground()) {
            // 非后台场景，直接更新即可
            report = true;
        } else {
            // 后台场景
            if (elapsed < minReportInterval) {
                Logger.i(TAG, "report return by min interval");
                return;
            }

            // For a session that started less than 10 seconds ago, the session's own net-switch
            // flag stands in for Wi-Fi; otherwise current connectivity is queried.
            boolean usingWifi = now - latest.startTime < 10 ? latest.isNetSwitched() : ConnectivityUtils.isWifiConnected(NewBaseApplication.getContext());
            // On Wi-Fi, a low level flushes once minReportInterval has passed, while a high level
            // waits for maxReportInterval.
            if (usingWifi) {
                // 高功率且未超最大上报间隔时暂不上报
                report = !(highLevel && elapsed < maxReportInterval);
            } else {
                // Off Wi-Fi with the defaults (max 10800), a low level outside doze flushes after
                // 10800 seconds; doze or a high level needs 21600.
                boolean deepSleepMode = AppStateMonitor.getInstance().isDozeMode();
                if (deepSleepMode || highLevel) {
                    // 深睡或高功率时，最大上报间隔加倍
                    report = elapsed >= maxReportInterval * 2L;
                } else {
                    report = elapsed >= maxReportInterval;
                }
            }
        }

        Logger.i(TAG, "report needUpdate == " + report);
        if (!report) {
            return;
        }

        // Frame data is reported before the stored level records are flushed.
        if (PowerSdk.getInstance().isContributionReportEnabled()) {
            PowerFrameReporter.reportPowerFrames();
        }

        reporter.flush();
        // The flush time is also saved to storage, so the spacing still holds after a process
        // restart.
        lastReportTime = now;
        PowerMonitorStorage.setLevelReportTime(lastReportTime);
    }

    public PowerLevelCore() {
        // The calculator is chosen once here, so ROM and AB checks made later do not change it.
        strategy = createStrategy();
    }

    private static class SingletonHolder {
        private static final PowerLevelCore INSTANCE = new PowerLevelCore();
    }

    public static PowerLevelCore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void start() {
        // Returns before any setup when neither level nor exceed monitoring applies, which leaves
        // timerCallback and reporter null.
        if(!isSupported() && !PowerAbUtils.isExceedMonitorEnabled()) {
            return;
        }

        initCollectors();

        this.timerCallback = new IAbsTimerCallback() {
            @Override
            public void onTimer() {
                Logger.i(TAG, "onTimer call");
                // Each tick rechecks the real screen and foreground state. If the app is actually
                // visible, the cached state is corrected and updateCalcTimer stops the timer
                // instead of collecting.
                if (ScreenUtil.isScreenOn() &&
                        AppUtils.isAppOnForeground(NewBaseApplication.getContext())) {
                    Logger.i(TAG, "double check fg: true, stop power calc !!!");
                    AppStateMonitor.getInstance().setBackground(false);
                    AppStateMonitor.getInstance().setScreenOff(false);
                    AppStateMonitor.getInstance().setSysMode(0);
                    updateCalcTimer();
                    return;
                }
                collectAndReport();
            }
        };

        EventManager.getInstance().addListener(this);
        initReporter();

        lastReportTime = PowerMonitorStorage.getLevelReportTime();
        long now = PowerUtils.getElapsedRealtimeSeconds();
        // A stored time ahead of now would make the elapsed time negative and hold off flushing,
        // so it is clamped to now and saved back.
        if (lastReportTime > now) {
            Logger.w(TAG, "last rp " + lastReportTime + " > now " + now);
            lastReportTime = now;
            PowerMonitorStorage.setLevelReportTime(now);
        }

        minReportInterval = PowerConfig.getInstance().getInt("rp_min_interval", 3600);
        // max is raised to at least min; with rp_min_interval 7200 and rp_max_interval 3600, both
        // become 7200.
        maxReportInterval = Math.max(PowerConfig.getInstance().getInt("rp_max_interval", 3 * 3600), minReportInterval);

        frameListener = new StrategyManager();
    }

    public void release() {
        Logger.i(TAG, "release");
        // Unregisters from events and drops all collectors; start fills the collectors again
        // through initCollectors.
        EventManager.getInstance().removeListener(this);
        collectors.clear();
    }

    public void startRecord() {
        Logger.i(TAG, "startRecord call");
        // Does nothing while already recording. Otherwise it starts each collector, takes the
        // first sample as the baseline, resets the calculator and restarts the 45-second throttle.
        if (recording.get()) {
            return;
        }
        Logger.i(TAG, "START");
        recording.set(true);
        highLevel = true;

        for (Collector c : collectors.values()) {
            c.start();
        }

        PowerSession initial = collectPowerData();
        Logger.i(TAG, "startRecord");
        lastSnapshot = initial;
        strategy.reset();
        lastCollectTime = PowerUtils.getElapsedRealtimeSeconds();
    }

    public boolean stopRecord() {
        if (recording.get()) {
            // Takes a final sample while recording is still true, because collectPowerData returns
            // null once the flag is cleared; the 45-second throttle may still skip it.
            collectAndReport();
            recording.set(false);
            highLevel = false;

            for (Collector c : collectors.values()) {
                c.stop();
            }
            // Unless this AB flag is on, stopping also unregisters the listener and clears the
            // collectors.
            if (!PowerAbUtils.isEventUnregisterFixEnabled()) {
                release();
            }

            return true;
        }
        return false;
    }

    @Override
    public int[] getEventIds() {
        // Returns a copy, so callers cannot change the subscribed ids.
        return eventIds.clone();
    }

    @Override
    public void onEvent(Event event) {
        Logger.i(TAG, "onEvent event == " + event.id);
        // Cases 1 and 2 reset the system mode and re-evaluate the timer; cases 4 and 5 only update
        // state.
        switch (event.id) {
            case 1:
                AppStateMonitor.getInstance().setBackground(event.iValue == 1);
                AppStateMonitor.getInstance().setSysMode(0);
                updateCalcTimer();
                break;
            case 4:
                // Charging is true when iValue is 0, the opposite of the cases that test for 1.
                AppStateMonitor.getInstance().setCharging(event.iValue == 0);
                break;
            case 2:
                AppStateMonitor.getInstance().setScreenOff(event.iValue == 1);
                AppStateMonitor.getInstance().setSysMode(0);
                updateCalcTimer();
                break;
            case 5:
                AppStateMonitor.getInstance().setSysMode(event.iValue);
                break;
            default:
                break;
        }
    }
}
