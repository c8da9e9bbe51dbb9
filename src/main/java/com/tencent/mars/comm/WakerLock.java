/*
 * Wraps an Android partial wake lock that is not reference counted, adding an automatic release
 * after a timeout and usage statistics that are reported when the lock is released. A timed lock
 * opens a LockRecord, registers for foreground and background changes, and schedules mReleaser on
 * a main-looper Handler. unLock, the timeout or finalize then release the lock and post a report.
 * The current record, the history and the duration totals are changed only inside runnables posted
 * to that Handler, so they run on the main thread in posting order. An experiment flag decides
 * whether finalize only releases the lock or also reports.
 */
package com.tencent.mars.comm;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * @func 锁的主动处理函数（防止锁没及时释放）
 */
public class WakerLock {

    private static final String TAG = "MicroMsg:WakerLock";
    /**
     * Report id given to every unlock report built in unlockEventProcess.
     */
    private static final int PMM_GROUPID = 90415;

    private android.os.PowerManager.WakeLock wakeLock = null;
    private android.os.Handler mHandler = null;
    /**
     * One shared runnable, so removeCallbacks(mReleaser) in lock, unLockInternal and finalize can
     * cancel a pending timeout. When it fires, it releases with scene TIMEOUT.
     */
    private java.lang.Runnable mReleaser = new java.lang.Runnable() {
        @Override
        public void run() {
            long ts = System.currentTimeMillis();
            unLockInternal(UnlockScene.TIMEOUT);
            Logger.d(TAG, "mHandler run mReleaser cost:%d", System.currentTimeMillis() - ts);
        }
    };

    /**
     * Read once in the constructor; when true, finalize releases the lock without posting a
     * report.
     */
    private boolean finalizeUnlockOpt = false;
    private AppStatusManager.AppStatusListener appStatusListener = null;
    /**
     * -1 means no timed lock since the last report. The first lock after a report sets it, and the
     * report resets it.
     */
    private long firstLockTs = -1;
    /**
     * Set when the delegate asked to skip a timed lock, sent as the Skip tag and cleared after
     * each report.
     */
    private boolean hasSkip = false;
    private LockRecord curLockRecord = null;
    /**
     * Records closed since the last report, kept to at most 101 entries by dropping the oldest
     * before each add.
     */
    private ArrayList<LockRecord> historyLockRecords = new ArrayList<>();
    private long accumulativeForegroundLockDuration = 0;
    private long accumulativeBackgroundLockDuration = 0;
    private String bizname = "default";

    /**
     * Any exception here is caught and logged, which can leave wakeLock or mHandler null; the
     * methods below check for null and then do nothing. setReferenceCounted(false) means a single
     * release undoes any number of acquires.
     */
    public WakerLock(Context paramContext, String bizname) {
        try {
            // The literal equals Context.POWER_SERVICE.
            android.os.PowerManager pm = (android.os.PowerManager) paramContext.getSystemService("power");

            this.wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (wakeLock != null) {
                this.wakeLock.setReferenceCounted(false);
            }
            mHandler = new android.os.Handler(paramContext.getMainLooper());
            // Registered with AppStatusManager by each timed lock and unregistered by unlock or
            // timeout, so the static listener list does not keep this object from finalize.
            appStatusListener = new AppStatusManager.AppStatusListener() {
                @Override
                public void onForegroundChange(boolean isForeground) {
                    ForegroundEvent event = new ForegroundEvent();
                    event.isForeground = isForeground;
                    event.changeForegroundTs = System.currentTimeMillis();
                    onForeground(event);
                }
            };
            if (!TextUtils.isEmpty(bizname)) {
                this.bizname = bizname;
            } else {
                Logger.w(TAG, "WakerLock name is empty");
            }
            // A missing or unparsable value yields false, because Boolean.parseBoolean returns
            // true only for "true" in any case.
            String expVal = AbTest.getStringValue("exp_wakelock_finalize_opt_6210", "false");
            finalizeUnlockOpt = Boolean.parseBoolean(expVal);
            Logger.d(TAG, "bizname:" + this.bizname + ", finalizeUnlockOpt:" + finalizeUnlockOpt + ", expVal:" + expVal);
        } catch (Exception e) {
            Logger.e(TAG, "WakerLock e:%s", android.util.Log.getStackTraceString(e));
        }
    }//构造器
    
    /**
     * Captures ts and the foreground state on the calling thread, then posts the bookkeeping to
     * the main looper. A lock taken while a record is still open closes that record at the new
     * lock's ts and folds its durations into the totals before a new record starts. Example: lock
     * at 1000 in foreground, then lock again at 4000 with no change in between, adds 3000 to the
     * foreground total.
     */
    private void lockEventProcess(final String tag, final long ts, final long lockTimeout, final boolean curForeground) {
        if (null == mHandler) {
            return;
        }

        // Removed first so that repeated timed locks leave a single registration.
        AppStatusManager.unregisterAppStatusListener(appStatusListener);
        AppStatusManager.registerAppStatusListener(appStatusListener);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTs = System.currentTimeMillis();

                if (firstLockTs < 0) {
                    firstLockTs = ts;
                }
                if (null != curLockRecord) {
                    curLockRecord.endLock(ts);
                    if (historyLockRecords.size() > 100) {
                        historyLockRecords.remove(0);
                    }
                    accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
                    accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
                    historyLockRecords.add(curLockRecord);
                    curLockRecord = null;
                }

                curLockRecord = new LockRecord();
                curLockRecord.startLock(tag, ts, curForeground, lockTimeout);
                Logger.d(TAG, "mHandler run lockEventProcess cost:%d, curTs:%d, lockTimeout:%d, curForeground:%s",
                        System.currentTimeMillis() - startTs, ts, lockTimeout, curForeground);
            }

        });
    }

    /**
     * Posting puts the event after any lock bookkeeping already queued; an event that arrives with
     * no open record is only logged.
     */
    private void onForeground(final ForegroundEvent event) {
        if (null == mHandler) {
            return;
        }
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTs = System.currentTimeMillis();
                if (null != curLockRecord) {
                    curLockRecord.onForegroundChange(event);
                }
                Logger.i(TAG, "mHandler run onForeground cost:%d, event:%s curLockRecord valid:%s",
                        System.currentTimeMillis() - startTs, event, null != curLockRecord);
            }
        });
    }

    private void unLockInternal(UnlockScene unlockScene) {
        try {
            if (null == mHandler) {
                return;
            }

            // Cancelling first keeps a manual release from being followed by a second TIMEOUT
            // release.
            mHandler.removeCallbacks(mReleaser);
            AppStatusManager.unregisterAppStatusListener(appStatusListener);
            // A report is posted only when the lock was held, so an unlock after a timeout or
            // after a skipped lock adds nothing. The open records wait for a later release of a
            // held lock.
            if ((null != this.wakeLock) && (this.wakeLock.isHeld())) {
                SensitiveApiGuard.releaseWakeLock(this.wakeLock);
                unlockEventProcess(System.currentTimeMillis(), unlockScene);
            }
        } catch (Exception e) {
            Logger.e(TAG, "unLock e:%s, scene:%s", android.util.Log.getStackTraceString(e), unlockScene);
        }
    }

    /**
     * Closes the open record at ts and reports the totals gathered since firstLockTs, covering
     * every record since the last report, not only the one just closed. It then resets all
     * statistics for the next cycle.
     */
    private void unlockEventProcess(final long ts, final UnlockScene scene) {
        if (null == mHandler) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTs = System.currentTimeMillis();
                if (null != curLockRecord) {
                    curLockRecord.endLock(ts);
                    if (historyLockRecords.size() > 100) {
                        historyLockRecords.remove(0);
                    }
                    accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
                    accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
                    historyLockRecords.add(curLockRecord);
                    curLockRecord = null;
                }else {
                    Logger.w(TAG, "unLockInternal scene:%s but curLockRecord null", scene);
                }

                Map<String, String> extras = new HashMap<>();
                // Each LockRecord's toString, including its foreground events, goes into one
                // string value.
                extras.put("HistoryLockRecord", historyLockRecords + "");

                Map<String, Long> metrics = new HashMap<>();
                metrics.put("FirstLockTs", firstLockTs);
                metrics.put("UnlockTs", System.currentTimeMillis());
                metrics.put("BackgroundLockDuration", accumulativeBackgroundLockDuration);
                metrics.put("ForgroundLockDuration", accumulativeForegroundLockDuration);

                Map<String, String> tags = new HashMap<>();
                tags.put("Skip", hasSkip + "");
                tags.put("UnlockScene", scene + "");
                tags.put("BizName", bizname + "");

                CustomReport report = new CustomReport.CustomReportBuilder()
                        .setReportId(PMM_GROUPID)
                        .setExtras(extras)
                        .setLongFields(metrics)
                        .setTags(tags)
                        .build();
                ITracker.PMMReport().b(report);
                if (scene == UnlockScene.FINALIZE) {
                    Logger.w(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tags, metrics, extras);
                } else {
                    Logger.d(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tags, metrics, extras);
                }

                // The reset runs even when no record was open, so every posted unlock starts a
                // fresh cycle.
                firstLockTs = -1;
                hasSkip = false;
                curLockRecord = null;
                historyLockRecords = new ArrayList<>();
                accumulativeForegroundLockDuration = 0;
                accumulativeBackgroundLockDuration = 0;
                Logger.d(TAG, "mHandler run unlockEventProcess cost:%d, curTs:%d, scene:%s",
                        System.currentTimeMillis() - startTs, ts, scene);
            }
        });
    }

    /**
     * With finalizeUnlockOpt, only the timeout is cancelled and the lock released, with nothing
     * posted to the Handler. Otherwise unLockInternal runs with scene FINALIZE, which can post a
     * report.
     */
    @Override
    protected void finalize() {
        if(finalizeUnlockOpt) {
            if (null == mHandler) {
                return;
            }
            try {
                mHandler.removeCallbacks(mReleaser);
                if ((null != this.wakeLock) && (this.wakeLock.isHeld())) {
                    SensitiveApiGuard.releaseWakeLock(this.wakeLock);
                }
            } catch (Exception e) {
                Logger.e(TAG, "unLock e:%s", android.util.Log.getStackTraceString(e));
            }
        } else {
            unLockInternal(UnlockScene.FINALIZE);
        }
    }//析构函数

    /**
     * Reflects only the system lock, so a timed lock the delegate skipped still returns false.
     */
    public boolean isLocking() {
        boolean isHeld = false;
        try {
            if (null != this.wakeLock) {
                isHeld = this.wakeLock.isHeld();
            }
        } catch (Exception e) {
            Logger.e(TAG, "isLocking e:%s", android.util.Log.getStackTraceString(e));
        }
        return isHeld;
    }

    /**
     * Untimed: it cancels any pending timeout, so the lock stays held until unLock or finalize. No
     * LockRecord is opened here.
     */
    public void lock(String reason) {
        try {
            if (null == mHandler) {
                return;
            }

            mHandler.removeCallbacks(mReleaser);
            if (null != this.wakeLock) {
                SensitiveApiGuard.acquireWakeLock(this.wakeLock);
            }
        } catch (Exception e) {
            Logger.e(TAG, "lock e:%s", android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * paramLong is the delay in milliseconds given to postDelayed. Because lock(reason) removes
     * the earlier mReleaser first, a repeat lock restarts the countdown. Example: lock for 5000 at
     * t=0 and again for 5000 at t=3000, and the release comes at 8000.
     */
    public void lock(String reason, long paramLong) {
        try {

            lockEventProcess(reason, System.currentTimeMillis(), paramLong, AppStatusManager.isForeground());
            boolean skipWakeLock = Titan.getAppDelegate().getBizFuncDelegate().needSkipWakeLock();
            Logger.i(TAG, "needSkipWakeLock:%s, lock reason:%s, timeInMills:%d, finalizeUnlockOpt:%s", skipWakeLock, reason, paramLong, finalizeUnlockOpt);

            // When skipped, nothing is acquired and no timeout is scheduled, but the record posted
            // above stays open and the listener stays registered.
            if (skipWakeLock) {
                hasSkip = true;
                return;
            }

            lock(reason);

            if (null != mHandler) {
                mHandler.postDelayed(mReleaser, paramLong);
            }
        } catch (Exception e) {
            Logger.e(TAG, "lock timeInMills e:%s", android.util.Log.getStackTraceString(e));
        }
    }
    
    public void unLock() {
        unLockInternal(UnlockScene.ACTIVE);
    }

    enum UnlockScene {
        ACTIVE, FINALIZE, TIMEOUT
    }

    /**
     * The timestamp is taken in the listener callback, before posting, so queue delay does not
     * shift interval boundaries.
     */
    static class ForegroundEvent {
        public boolean isForeground;
        public long changeForegroundTs;

        @Override
        public String toString() {
            return "ForegroundEvent{" +
                    "isForeground=" + isForeground +
                    ", changeForegroundTs=" + changeForegroundTs +
                    '}';
        }
    }

    /**
     * Splits one lock's lifetime into foreground and background time. Each interval runs from the
     * start or the last event to the next event or the end, and is added to the total for the
     * state in force at its start.
     */
    static class LockRecord {
        private long lockTimeout = -1;
        private long lockStartTs = -1;
        private long lockEndTs = -1;
        private boolean isForegroundWhenLockStart = false;
        private String reason = null;
        private ArrayList<ForegroundEvent> historyForegroundEvents = new ArrayList<>();

        private long foregroundLockDuration = 0;
        private long backgroudLockDuration = 0;

        /**
         * Adds the last interval, from the latest change to ts. Example: start at 1000 in
         * background, foreground event at 4000, end at 9000 gives background 3000 (from
         * onForegroundChange) and foreground 5000 (here). A record that was never started stores
         * lockEndTs but adds nothing.
         */
        public void endLock(long ts) {
            this.lockEndTs = ts;
            if (lockStartTs < 0) {
                Logger.e(TAG, "endLock but lockStartTs:%d invalid", lockStartTs);
                return;
            }

            boolean lastForegroundStatus = isForegroundWhenLockStart;
            long lastForegroundChangeTs = lockStartTs;
            if (!historyForegroundEvents.isEmpty()) {
                ForegroundEvent foregroundEvent = historyForegroundEvents.get(historyForegroundEvents.size() - 1);
                lastForegroundStatus = foregroundEvent.isForeground;
                lastForegroundChangeTs = foregroundEvent.changeForegroundTs;
            }
            if (lastForegroundStatus) {
                foregroundLockDuration += ts - lastForegroundChangeTs;
            } else {
                backgroudLockDuration += ts - lastForegroundChangeTs;
            }
        }

        /**
         * Closes the interval ending at the event using the state in force before it, then appends
         * the event. Two events with the same state still split the time, but both parts go to the
         * same total.
         */
        public void onForegroundChange(ForegroundEvent event) {
            if (lockStartTs < 0) {
                Logger.w(TAG, "onForegroundChange %s, but lockStartTs:%d invalid", event, lockStartTs);
                return;
            }
            boolean lastForegroundStatus = isForegroundWhenLockStart;
            long lastForegroundChangeTs = lockStartTs;
            if (!historyForegroundEvents.isEmpty()) {
                ForegroundEvent foregroundEvent = historyForegroundEvents.get(historyForegroundEvents.size() - 1);
                lastForegroundStatus = foregroundEvent.isForeground;
                lastForegroundChangeTs = foregroundEvent.changeForegroundTs;
            }

            if (lastForegroundStatus) {
                foregroundLockDuration += event.changeForegroundTs - lastForegroundChangeTs;
            } else {
                backgroudLockDuration += event.changeForegroundTs - lastForegroundChangeTs;
            }
            // Keeps at most 101 events; dropping the oldest does not change totals already added.
            if (historyForegroundEvents.size() > 100) {
                historyForegroundEvents.remove(0);
            }
            historyForegroundEvents.add(event);
        }

        /**
         * Must run before endLock or onForegroundChange; until then lockStartTs is -1 and both of
         * those add nothing.
         */
        public void startLock(String reason, long ts, boolean curForeground, long lockTimeout) {
            this.lockStartTs = ts;
            this.isForegroundWhenLockStart = curForeground;
            this.lockTimeout = lockTimeout;
            this.reason = reason;
        }

        public long getBackgroudLockDuration() {
            return backgroudLockDuration;
        }

        public long getForegroundLockDuration() {
            return foregroundLockDuration;
        }

        /**
         * This text is what the unlock report embeds for each record in the history.
         */
        @Override
        public String toString() {
            return "LockRecord{" +
                    "lockTimeout=" + lockTimeout +
                    ", lockStartTs=" + lockStartTs +
                    ", lockEndTs=" + lockEndTs +
                    ", isForegroundWhenLockStart=" + isForegroundWhenLockStart +
                    ", reason='" + reason + '\'' +
                    ", historyForegroundEvents=" + historyForegroundEvents +
                    ", foregroundLockDuration=" + foregroundLockDuration +
                    ", backgroudLockDuration=" + backgroudLockDuration +
                    '}';
        }
    }
}
