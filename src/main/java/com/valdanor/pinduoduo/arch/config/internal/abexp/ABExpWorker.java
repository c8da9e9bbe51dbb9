/*
 * Keeps locally stored A/B experiment values in step with a remote version by running at most one
 * update task at a time through a SingleTaskController. Entry points (load, onMonicaVersion,
 * onLoggingChanged) each build a NewABTask. The task may wait a computed delay, takes a
 * cross-process file lock, requests the entity over QuickCall and resolves digest-referenced
 * values from remote config before saving. It then records the new version and dispatches change
 * events. The stored version under "key_monica_version", or the ExpCacheVer cache when it is open,
 * gates every update. A FreezeVer backs off from versions whose requests keep failing.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ITrigger;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.cache.ExpCacheVer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ExpAbKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VerConsumer;
import com.valdanor.pinduoduo.arch.config.internal.pair.CommonPairs;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.util.CommonResourceSupplier;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.HttpHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.SingleTaskController;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds a static IContext assigned by each constructor call, so the static curVer and clearVer
 * helpers read through whichever worker was built last; clearVer checks for null because it may
 * run before any worker exists.
 */
public class ABExpWorker {

    private static ITrigger.IContext context;
    private static final long HALF_HOUR_MILLS = 30L * 60L * 1000L;
    /**
     * Serialises NewABTask instances: a new submit asks the running task to cancel, and finishTask
     * reports completion through done().
     */
    private final SingleTaskController controller = new SingleTaskController();
    private final Supplier<UpdateManager> updateManager;
    private final Supplier<String> appKey;
    /**
     * Per-worker backoff state shared by every task of this worker; failures call freeze and a
     * successful response calls reset.
     */
    private final FreezeVer freezeVer = new FreezeVer();
    private static final String KEY_MAIN_PROCESS_DELAY_TIME = "mainProcessDelayTime";
    private static final String KEY_SUB_PROCESS_RANDOM_DELAY_TIME = "subProcessRandomDelayTime";
    private static final String KEY_SUB_PROCESS_FIXED_DELAY_TIME = "subProcessFixedDelayTime";
    private static final String KEY_EXP_UPDATE_DELAY_TIME_CONFIG = "config.exp_ab_update_delay_time";
    private Supplier<Long> updateLimitTime;
    /**
     * Fifteen minutes, the freeze window used only when the adjust_exp_failed_retry_time_switch
     * config is off.
     */
    private static final long FROZEN_MILLS = 15L * 60 * 1000L;
    /**
     * Lazily filled by getDelayTimeMap and refreshed by the registered config listener; stays null
     * when the config string is empty, so the next call rebuilds it.
     */
    private Map<String, Long> updateDelayTimeMap;
    private final Object lockObj = new Object();
    private boolean hasRegistered = false;
    private FileLockHelper fileLockHelper;
    /**
     * Seconds (900, i.e. 15 minutes), the fallback for the main-process delay and for the
     * sub-process fixed delay.
     */
    private static final long DEFAULT_DELAY_TIME = 15 * 60;
    /**
     * Seconds (1800), the fallback for the sub-process random delay window.
     */
    private static final long HALF_HOUR_SECOND = 30 * 60;
    private Supplier<Boolean> monitorMonicaUpdateEvent;
    private static final String TAG = "Apollo.ABExpWorker";
    /**
     * JSON read by updateDelayTime when the control center has no value; all three entries are
     * seconds.
     */
    private static final String DEFAULT_DELAY_TIME_CONFIG = "{\"mainProcessDelayTime\":900,\"subProcessRandomDelayTime\":1200,\"subProcessFixedDelayTime\":900}";
    private static ExpCacheVer expCacheVer = ExpCacheVer.getInstance();

    public ABExpWorker(ITrigger.IContext context, Supplier<UpdateManager> updateManager) {
        ABExpWorker.context = context;
        this.fileLockHelper = new FileLockHelper("exp_ab_update");
        this.appKey = CommonResourceSupplier.appKeySupplier;
        this.updateManager = updateManager;
        // Until the background runnable below runs, the rate limit is a fixed 300 seconds and the
        // monitor switch is off; the runnable then swaps both suppliers for ones backed by
        // RemoteConfig, so values read early in startup can differ from later ones.
        this.updateLimitTime = Functions.cache(new Supplier<Long>() {
            @Override
            public Long get() {
                return 5 * 60L;
            }
        });
        this.monitorMonicaUpdateEvent = Functions.cache(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return false;
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateLimitTime = Functions.cache(new Supplier<Long>() {
                    @Override
                    public Long get() {
                        return Util.fastLong(RemoteConfig.getInstance().getStringOrDefault("ab_center.rate_limit_time", String.valueOf(5 * 60L)));
                    }
                });

                monitorMonicaUpdateEvent = Functions.cache(new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return RemoteConfig.getInstance().getBooleanOrDefault("ab_monica_monitor_upgrade_5060", false);
                    }
                });

                MUtils.initSwitch();
            }
        };

        ThreadPoolManager.instance().execute(ThreadBiz.BS, "ABExpWorker", runnable);
    }

    public void onInit() {
        context.newABUseRecord().clear();
    }

    /**
     * A non-null psVer produces a delayable task whose sleep is derived from that version, while a
     * null psVer yields a task with no delay and no version gate in run().
     */
    public void load(List<String> ps, Long psVer, String perceiveType) {
        if (!MUtils.shouldUpdate()) {
            Logger.warn(TAG, "load should not update");
            MReporter.report(ErrorCode.UpdateExceptionError.code, "ab load not update");
        } else {
            ReportUpdate.reportPerceive(false, perceiveType);
            controller.submit(new NewABTask(psVer, ps, psVer != null, curUid(), perceiveType));
        }
    }

    private String curUid() {
        return RemoteConfig.getProvider().getAppKey();
    }

    /**
     * Only a gateway version newer than the stored one starts a task; an equal or older version
     * marks the exp status as up to date without any request.
     */
    public void onMonicaVersion(long monicaVersion) {
        if (monicaVersion > curVer()) {
            ReportUpdate.reportPerceive(false, "gateway");
            // Versions whose recent requests failed are skipped for the backoff period computed by
            // FreezeVer.isFrozen.
            if (freezeVer.isFrozen(monicaVersion)) {
                Logger.info(TAG, "monica version %d is Frozen due to fail too many times.", monicaVersion);
            } else {
                Logger.info(TAG, "Receive new monica version %s from gateway. submit NewABTask.", monicaVersion);
                controller.submit(new NewABTask(monicaVersion, null, true, curUid(), "gateway"));
            }
        } else {
            UpdateToDate.getInstance("exp").updateStatus(true);
        }
    }

    /**
     * Stops the controller before clearing, so no running task writes into stores that are being
     * emptied.
     */
    public void onClear() {
        controller.stop();
        context.common().clear();
        ConfigInitializer.getInstance().remove("exp_ab_digest");
        ConfigInitializer.getInstance().remove(MUtils.getAppUpgradeFlag());
        context.getAbExpNewStore().clear();
        context.newABUseRecord().clear();
    }

    /**
     * Builds a task with no version and no forced keys; its immediate flag is set, so it cancels
     * any pending delayed task and runs without sleeping.
     */
    public synchronized void onLoggingChanged(String uid) {
        Logger.info(TAG, "onLoggingChanged uid: "+uid+" provideUid:"+RemoteConfig.getProvider().getAppKey());
        String perceiveType = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        ReportUpdate.reportPerceive(false, perceiveType);
        controller.submit(new NewABTask(uid, perceiveType));
    }

    /**
     * While ExpCacheVer reports its cache as open, the cached version wins over the stored long,
     * and a missing stored value counts as 0, so any positive remote version is newer.
     */
    public static long curVer(ITrigger.IContext context) {
        if (expCacheVer.isOpenCache()) {
            long realVersion = UnboxGuard.unbox(expCacheVer.getCacheVer());
            Logger.info(TAG, "exp use cache version: %s", realVersion);
            return realVersion;
        }
        return context.common().getLong("key_monica_version", 0);
    }

    private long curVer() {
        return curVer(context);
    }


    private void setVer(long ver) {
        context.common().putLong("key_monica_version", ver);
    }

    public static void clearVer() {
        if (context != null) {
            context.common().putLong("key_monica_version", 0);
        }
    }

    /**
     * Gson shape of the update response; ps and ks may be absent and are replaced with empty maps
     * in setResult, and a blank digest means there is nothing to apply.
     */
    private static class ABExpEntity {
        @SerializedName("ps")
        private Map<String, Map<String, List<String>>> pageSnMap;
        @SerializedName("digest")
        private String digest;
        @SerializedName("exp_ver")
        private long version;
        @SerializedName("ks")
        private Map<String, ABExpPairs.ABExpItem> keyMap;
        @SerializedName("diff_tag")
        private boolean diff_tag;
        @SerializedName("p")
        private String protocolVersion;
        @SerializedName("cfg_tag")
        private boolean hasConfigTag;
    }

    /**
     * Tracks a single failing version with a failure count and the time of the last failure; a
     * different version replaces the tracked one.
     */
    private static class FreezeVer {
        /**
         * Backoff in seconds indexed by failure count and capped at the last entry: after 1
         * failure a version is frozen for 25 s, after 2 for 125 s, after 3 for 625 s, and from 5
         * failures on for 3125 s.
         */
        private static final int[] FROZEN_TIME = new int[]{5, 25, 125, 5 * 5 * 5 * 5, 30 * 60, 5 * 5 * 5 * 5 * 5};
        long version;
        final AtomicInteger count = new AtomicInteger(0);
        long time;

        /**
         * Returns true only for the tracked version. For example, with count 2 and the last
         * failure 100 s ago, FROZEN_TIME[2] = 125, and 100000 < 125000 ms, so the version stays
         * frozen.
         */
        boolean isFrozen(long version) {
            if (RemoteConfig.getInstance().getBooleanOrDefault("adjust_exp_failed_retry_time_switch", true)) {
                if (version != this.version) {
                    return false;
                } else {
                    int frozenTime = FROZEN_TIME[Math.min(count.get(), FROZEN_TIME.length - 1)];
                    if (System.currentTimeMillis() - this.time < frozenTime * 1000) {
                        Logger.debug(TAG, "isFrozen frozenTime: " + frozenTime);
                        return true;
                    } else {
                        Logger.info(TAG, "isFrozen false");
                        return false;
                    }
                }
            }

            // When the switch is off, a version is frozen only after 3 failures and only for
            // FROZEN_MILLS; once that window passes, the state is reset so counting starts over.
            if (version == this.version && count.get() >= 3) {
                if (System.currentTimeMillis() - this.time < FROZEN_MILLS) {
                    return true;
                } else {
                    reset();
                }
            }
            return false;
        }

        void reset() {
            this.version = 0;
            this.time = 0;
            this.count.set(0);
        }

        /**
         * Negative versions are ignored; callers pass newVer, which is only known for
         * version-driven tasks.
         */
        void freeze(long version) {
            if (version < 0) {
                return;
            }
            // More than 3600000 ms (one hour) since the last failure clears the state without
            // counting this failure, so the next failure starts again at count 1.
            if (this.time > 0 && System.currentTimeMillis() - this.time > 3600000L) {
                Logger.info(TAG, "Reset Monica FreezeVer up to half hour. " + toString());
                reset();
                return;
            }
            if (this.version == version) {
                this.count.incrementAndGet();
            } else {
                this.version = version;
                this.count.set(1);
            }
            this.time = System.currentTimeMillis();
            Logger.debug(TAG, "Freeze Monica version due to upgrade fail. " + toString());
        }

        @Override
        public String toString() {
            return "FreezeVer{" +
                    "version='" + version + '\'' +
                    ", count=" + count +
                    ", time=" + time +
                    '}';
        }
    }

    /**
     * The AtomicReference value encodes the task state: NewABTask.class while created but not yet
     * scheduled, a ScheduledFuture while waiting, the QuickCall while the request is in flight,
     * and null once cancelled. cancel, start and run coordinate only through compare-and-set on
     * this value.
     */
    public class NewABTask extends AtomicReference<Object> implements SingleTaskController.Task, Runnable {
        private String uid;
        private Long newVer;
        /**
         * Seconds to wait before run; stays 0 unless setDelayTime decides the version was
         * published recently.
         */
        private long toSleepSec;
        private List<String> forceUpdateKeys;
        /**
         * elapsedRealtime at construction, used to measure the time from task creation to sending
         * the request.
         */
        private long startMillis;
        private boolean immediate;
        private static final long BASE_PUBLISH_TIME_SEC = 1577808000;
        private String perceiveType;
        /**
         * Snapshot of the monitored test key taken at construction, compared with the saved value
         * in reportUpgrade.
         */
        private ABExpPairs.ABExpItem preTestItem;

        NewABTask(String uid, String perceiveType) {
            this(null, null, false, uid, perceiveType);
        }

        /**
         * The immediate parameter means "delay-eligible": when it is true and a version is given,
         * a sleep is computed. The field stores its negation, so tasks without a computed delay
         * are the ones that preempt others in cancel.
         */
        NewABTask(Long newVer, List<String> forceUpdateKeys, boolean immediate, String uid, String perceiveType) {
            super(NewABTask.class);
            this.newVer = newVer;
            this.uid = uid;
            this.forceUpdateKeys = forceUpdateKeys;
            this.toSleepSec = 0;
            this.perceiveType = perceiveType;
            this.startMillis = SystemClock.elapsedRealtime();
            this.immediate = !immediate;
            if (immediate && newVer != null) {
                setNewUpdateDelayTime();
            }
            if (UnboxGuard.unbox(ABExpWorker.this.monitorMonicaUpdateEvent.get())) {
                preTestItem = getTestAbExpItem();
            }
        }

        /**
         * Chooses delay bounds by process: the main process uses the mainProcessDelayTime as the
         * random window with no fixed part; other processes use a random window plus a fixed
         * offset. Missing or non-positive entries fall back to the constants, and a null map falls
         * back to the rate-limit supplier (300 s by default).
         */
        private void setNewUpdateDelayTime() {
            Map<String, Long> delayTimeWayMap = ABExpWorker.this.getDelayTimeMap();
            if (delayTimeWayMap == null) {
                Logger.warn(TAG, "setNewUpdateDelayTime delayTimeWayMap is null");
                setDelayTime(UnboxGuard.unbox(ABExpWorker.this.updateLimitTime.get()), 0);
                return;
            }
            Long mainProcessDelayTimeValue = SafeCalls.get(delayTimeWayMap, KEY_MAIN_PROCESS_DELAY_TIME);
            long mainProcessDelayTime = mainProcessDelayTimeValue == null ? DEFAULT_DELAY_TIME : UnboxGuard.unbox(mainProcessDelayTimeValue);
            if (mainProcessDelayTime <= 0) {
                mainProcessDelayTime = DEFAULT_DELAY_TIME;
            }
            if (MUtils.isMainProcess()) {
                setDelayTime(mainProcessDelayTime, 0);
            } else {
                Long subProcessRandomDelayTimeValue = SafeCalls.get(delayTimeWayMap, KEY_SUB_PROCESS_RANDOM_DELAY_TIME);
                long subProcessRandomDelayTime = subProcessRandomDelayTimeValue == null ? HALF_HOUR_SECOND : UnboxGuard.unbox(subProcessRandomDelayTimeValue);
                Long subProcessFixedDelayTimeValue = SafeCalls.get(delayTimeWayMap, KEY_SUB_PROCESS_FIXED_DELAY_TIME);
                long subProcessFixedDelayTime = subProcessFixedDelayTimeValue == null ? DEFAULT_DELAY_TIME : UnboxGuard.unbox(subProcessFixedDelayTimeValue);

                if (subProcessRandomDelayTime <= 0) {
                    subProcessRandomDelayTime = HALF_HOUR_SECOND;
                }
                if (subProcessFixedDelayTime <= 0) {
                    subProcessFixedDelayTime = DEFAULT_DELAY_TIME;
                }
                setDelayTime(subProcessRandomDelayTime, subProcessFixedDelayTime);
            }
            Logger.info(TAG, "setDelayTime toSleep: " + toSleepSec);
        }

        /**
         * The version is read as seconds after BASE_PUBLISH_TIME_SEC. The task sleeps only if
         * fewer than random + fixed seconds have passed since that moment. With the default
         * sub-process values, 1200 and 900, a version published 600 s ago is under 2100, so
         * toSleepSec falls in [900, 2100).
         */
        private void setDelayTime(long random, long fixed) {
            long lastPublishSecond = UnboxGuard.unbox(newVer) + BASE_PUBLISH_TIME_SEC;
            if (System.currentTimeMillis() / 1000 - lastPublishSecond < (random + fixed)) {
                toSleepSec = (long) (Math.random() * random) + fixed;
                Logger.info(TAG, "create delayed NewABTask. toSleepSec: %d. publishSec: %s, limitTime: %s, fixedDelayTime: %s", toSleepSec, lastPublishSecond, random, fixed);
            }
        }

        /**
         * Reads the monitored key through the AB store using the meta-info abtestAppKey as prefix;
         * returns null when the store has no value for it.
         */
        private ABExpPairs.ABExpItem getTestAbExpItem() {
            Supplier<ABExpPairs.ABExpItemWrapper> abValue = context.getAbExpNewStore().getAbValue(RemoteConfig.getRcProvider().provideMetaInfo().abtestAppKey + ".monica_monitor_upgrade_test_monica_key");
            if (abValue != null && abValue.get() != null) {
                return abValue.get().abExpItem;
            }
            return null;
        }

        /**
         * called by SingleTaskController. cancel if nextTask is immediate OR has larger version.
         *
         * @param nextTask next NewABTask
         * @return cancel succeed or not.
         */
        @Override
        public boolean cancel(SingleTaskController.Task nextTask) {
            // Returns true when this task was stopped; stopping swaps the state to null, so start
            // and run see the cancellation and the held future or call is cancelled.
            NewABTask next = (NewABTask) nextTask;
            boolean needStop;
            if (next == null || next.immediate) {
                Logger.info(TAG, "cancel pre delay NewABTask due to nextTask is immediate");
                needStop = true;
            } else if (next.newVer != null && this.newVer != null && UnboxGuard.unbox(next.newVer) > 0 && UnboxGuard.unbox(this.newVer) > 0 && UnboxGuard.unbox(next.newVer) > UnboxGuard.unbox(this.newVer)) {
                Logger.info(TAG, "cancel pre delay NewABTask due to nextTask has larger version %s, preVer: %s", next.newVer, this.newVer);
                needStop = true;
            } else {
                needStop = false;
            }
            if (needStop) {
                Object preObj = this.getAndSet(null);
                if (preObj instanceof ScheduledFuture<?>) {
                    ((ScheduledFuture<?>) preObj).cancel(false);
                } else if (preObj instanceof QuickCall) {
                    ((QuickCall) preObj).cancel();
                }
            }
            return needStop;
        }

        @Override
        public void start(SingleTaskController controller) {
            // Schedules only from the initial state; if cancel already set null, nothing is
            // scheduled.
            if (this.get() == NewABTask.class) {
                Logger.info(TAG, "enqueue Monica task. sleepSec: %d", toSleepSec);
                ScheduledFuture<?> future = ThreadPoolManager.instance().schedule(ThreadBiz.BS, "RemoteConfig#AbExpWorkStart", this, toSleepSec, TimeUnit.SECONDS);
                // cancelled meanwhile: drop the scheduled run
                if (!this.compareAndSet(NewABTask.class, future)) {
                    future.cancel(false);
                }
            }
        }

        @Override
        public void run() {
            Object toRun;
            // wait until start() has stored the scheduled future
            do {
                toRun = this.get();
            } while (toRun == NewABTask.class);
            // Null means cancel won after scheduling, so the task ends before taking the file
            // lock.
            if (toRun == null) {
                return;
            }

            if (!MUtils.shouldUpdate()) {
                Logger.warn(TAG, "NewABTask should not run in other process");
                MReporter.report(ErrorCode.UpdateExceptionError.code, "NewABTask should not run in other process");
                return;
            }

            // The file lock serialises updates across processes. It is released in finishTask(),
            // so every path after this must call finishTask, including the early returns below.
            fileLockHelper.createProcessLock();

            // Re-reading the version after taking the lock lets a task skip work that another
            // process already saved while this one waited.
            long ver = curVer();
            if (newVer != null && ver >= UnboxGuard.unbox(newVer)) {
                Logger.warn(TAG, "update ab curVer: " + ver + " newVer: " + newVer);
                finishTask();
                return;
            }
            ReportUtils.reportExpTitanUpdate(ver, newVer == null ? 0 : UnboxGuard.unbox(newVer));
            ExpValueDigestConfigInfo expValueDigestConfigInfo = getExpValueByConfig();
            // The config digest version goes into the request, and 0 is sent when the digest
            // config is absent or unparsable.
            long configVersion = expValueDigestConfigInfo != null ? expValueDigestConfigInfo.expVer : 0;
            final QuickCall call = HttpHelper.newABCall(appKey, forceUpdateKeys, ver, false, configVersion, context);
            // Swapping the future for the call lets a later cancel abort the network request; if
            // the swap fails, the task was cancelled between the check above and here.
            if (this.compareAndSet(toRun, call)) {
                Logger.info(TAG, "start update Monica from remote");
                long afterSendRequestMillis = SystemClock.elapsedRealtime();
                long timeIntervalMills = afterSendRequestMillis - startMillis;
                Logger.info(TAG, "request network shouldExpConfigCheck is true");
                executeCall(call, ver, timeIntervalMills, afterSendRequestMillis, false, "");
            } else {
                finishTask();
            }
        }

        /**
         * Only version-driven tasks feed the backoff; tasks with no version leave FreezeVer
         * untouched.
         */
        private void freeze() {
            if (newVer != null && UnboxGuard.unbox(newVer) >= 0) {
                freezeVer.freeze(UnboxGuard.unbox(newVer));
            }
        }

        /**
         * first = true means no retry is wanted, even for the early exits that skip saving (older
         * version, blank digest); false asks executeCall for a single retry, and second carries
         * the reason sent with that retry.
         */
        private Pair<Boolean, String> setResult(ABExpEntity entity, long timeIntervalMills, long startMillis, long afterSendRequestMillis, long beforeSendRequestMillis, boolean isRetry) {
            long oldVer = curVer();
            long beforeSaveDataMillis = SystemClock.elapsedRealtime();
            if (entity.version < curVer()) {
                return new Pair<>(true, "entity.version < curVer()");
            }
            Logger.info(TAG, "digest: " + entity.digest);
            if (TextUtils.isEmpty(entity.digest)) {
                return new Pair<>(true, "");
            }
            boolean isChanged = false;
            CommonPairs commonPairs = context.common();
            // A changed protocol string is stored, and the use record is cleared further down; a
            // null protocol leaves both alone.
            if (entity.protocolVersion != null && !SafeCalls.equals(entity.protocolVersion, commonPairs.get("newab_protocol_version", ""))) {
                commonPairs.putMMKVString("newab_protocol_version", entity.protocolVersion);
                isChanged = true;
            }
            if (entity.keyMap == null) {
                entity.keyMap = new HashMap<>(0);
            }
            if (entity.pageSnMap == null) {
                entity.pageSnMap = new HashMap<>(0);
            }
            if (isChanged) {
                context.newABUseRecord().clear();
            }
            List<String> changedKeys = new ArrayList<>();
            try {
                // Entries are only collected here, and saveData runs after the loop, so any early
                // return inside the loop leaves the store and stored version untouched.
                Map<String, String> updateKeys = new HashMap<>(entity.keyMap.size() + entity.pageSnMap.size());
                Set<String> deleteKeys = new HashSet<>();
                Map<String, String> logMap = new HashMap<>();
                new TypeToken<ABExpPairs.ABExpItemWrapper>() {
                }.getType();
                ExpValueDigestConfigInfo expValueDigestConfigInfo = null;
                if (isSupportExpValueByConfig(entity)) {
                    expValueDigestConfigInfo = getExpValueByConfig();
                }
                // Entries with empty keys are skipped with a warning; delete-flagged items go to
                // deleteKeys, and all other items are serialised as wrapped JSON into updateKeys.
                for (Map.Entry<String, ABExpPairs.ABExpItem> entry : entity.keyMap.entrySet()) {
                    if (entry != null && !TextUtils.isEmpty(entry.getKey())) {
                        final String key = entry.getKey();
                        final ABExpPairs.ABExpItem value = entry.getValue();
                        if (value.delete) {
                            logMap.put(key, value.toString());
                            deleteKeys.add(key);
                        } else {
                            // A non-empty valueDigest means the value comes from the remote digest
                            // config: digestInfoMap or encryptedDigestInfoMap (for encrypt == 1)
                            // is looked up by key, then by valueDigest. A missing map, a missing
                            // key or a config built for a different version fails the whole
                            // update.
                            if (!TextUtils.isEmpty(value.valueDigest)) {
                                if (expValueDigestConfigInfo == null) {
                                    Logger.warn(TAG, "setResult expValueDigestConfigInfo is expValueDigestConfigInfo" + expValueDigestConfigInfo);
                                    return new Pair<>(false, "config info is null");
                                }
                                if (value.encrypt != 1 && expValueDigestConfigInfo.digestInfoMap == null) {
                                    return new Pair<>(false, "digestInfoMap info is null");
                                }
                                if (value.encrypt == 1 && expValueDigestConfigInfo.encryptedDigestInfoMap == null) {
                                    return new Pair<>(false, "encryptedDigestInfoMap info is null");
                                }
                                // The digest config must match this exact entity version; this
                                // check also fails when the entity carries no cfg_tag, because the
                                // config info is then null and the earlier null check returns.
                                if (expValueDigestConfigInfo.expVer != entity.version) {
                                    return new Pair<>(false, "configVersion not equal");
                                }
                                Map<String, String> digestInfo;
                                if (value.encrypt == 1) {
                                    digestInfo = SafeCalls.get(expValueDigestConfigInfo.encryptedDigestInfoMap, key);
                                } else {
                                    digestInfo = SafeCalls.get(expValueDigestConfigInfo.digestInfoMap, key);
                                }
                                if (digestInfo == null) {
                                    Logger.warn(TAG, "setResult digestInfo is null");
                                    return new Pair<>(false, "digestInfo is null");
                                }
                                // A valueDigest absent from the per-key map yields whatever
                                // SafeCalls.get returns for a miss, and that result is stored as
                                // the value.
                                value.value = SafeCalls.get(digestInfo, value.valueDigest);
                                logMap.put(key, value.toString());
                                updateKeys.put(key, GsonUtil.toJson(ABExpPairs.ABExpItemWrapper.createAbExpItem(value)));
                                continue;
                            }
                            logMap.put(key, value.toString());
                            updateKeys.put(key, GsonUtil.toJson(ABExpPairs.ABExpItemWrapper.createAbExpItem(value)));
                        }
                    } else {
                        Logger.warn(TAG, "setResult entry is null");
                    }

                }


                // The store reports which keys actually changed, and those keys fill changedKeys
                // for the later dispatch; any exception from building or saving is turned into a
                // retryable failure.
                saveData(updateKeys, deleteKeys, entity, changedKeys);
                MUtils.printLargeLog(TAG, logMap, String.valueOf(entity.version));

            } catch (Exception e) {
                Logger.error(TAG, "setResult save data failed. " + e.getMessage(), e);
                return new Pair<>(false, "save data error");
            }

            Logger.info(TAG, "Monica version upgrade to %s", entity.version);
            // Order matters: the version is persisted first, verifyVersion then reads it back, and
            // only after that are the uid, digest and up-to-date status recorded and listeners
            // notified.
            setVer(entity.version);
            verifyVersion(entity.version);
            Logger.info(TAG, "onLoggingChanged uid: "+uid+" provideUid1111111:"+RemoteConfig.getProvider().getAppKey());
            ConfigInitializer.getInstance().put("ab_exp_worker_data_uid", uid);
            ConfigInitializer.getInstance().put("exp_ab_digest", entity.digest);
            UpdateToDate.getInstance("exp").updateStatus(true);

            // Listeners receive the version event before the key-change event and before
            // UpdateManager is told that MONICA resources changed.
            context.dispatcher().dispatchEvents(new VerConsumer(String.valueOf(entity.version), 3));

            disPatchChangeKey(changedKeys, oldVer, entity);
            updateManager.get().onResourceUpdated(UpdateManager.ResourceType.MONICA);
            ConfigInitializer.getInstance().putBoolean("ab_exp_update_flag", false);

            ReportUpdate.reportSaveSuccess(false, timeIntervalMills, beforeSendRequestMillis, startMillis, afterSendRequestMillis, beforeSaveDataMillis, oldVer, entity.version, entity.diff_tag, perceiveType, isRetry);
            reportUpgrade();
            Logger.info(TAG, "onLoggingChanged uid: "+uid+" provideUid:"+RemoteConfig.getProvider().getAppKey());
            return new Pair<>(true, "success");
        }

        /**
         * Cross-checks that the stored long now equals the saved version. On a mismatch the cache
         * is opened at version 0, which moves curVer onto the cache path, and the error is
         * reported. Once the cache is open, only the cached value is updated.
         */
        private void verifyVersion(long expVersion) {
            if (expCacheVer.isOpenCache()) {
                expCacheVer.setCacheVer(expVersion);
                return;
            }

            long mVersion = curVer();

            if (mVersion == expVersion) {
                return;
            }

            expCacheVer.setOpenCache(true);
            expCacheVer.setCacheVer(0L);
            MReporter.reportMMKVVersionError("expVerError", String.valueOf(expVersion), String.valueOf(mVersion));
        }

        private void disPatchChangeKey(List<String> changedKeys, long oldVer, ABExpEntity entity) {
            Logger.info(TAG, "exp ab Key size: " + SafeCalls.size(changedKeys));
            reportChangeKey(SafeCalls.size(changedKeys), oldVer, entity.version, MUtils.calculateStringSize(changedKeys), true);
            context.dispatcher().dispatchEvents(new ExpAbKeyChangeConsumer(changedKeys));
        }

        /**
         * The retry always sends the retry flag and a config version of 0, and it runs with
         * isRetry true, so a failing retry ends the task instead of retrying again.
         */
        private void retryRequest(long ver, long timeIntervalMills, long timeMillis, String errorMsg) {
            executeCall(HttpHelper.newABCall(appKey, forceUpdateKeys, ver, true, 0, context), ver, timeIntervalMills, timeMillis, true, errorMsg);
        }

        /**
         * Every branch of the callback ends in finishTask, either directly or through a retry
         * whose own callback does, so the controller slot and the file lock are released once per
         * task.
         */
        private void executeCall(QuickCall call, final long ver, final long timeIntervalMills, final long timeMillis, final boolean isRetry, String errorMsg) {
            ReportUpdate.reportUpdateStart(false, perceiveType, timeIntervalMills, isRetry, errorMsg);
            call.enqueue(new QuickCall.Callback<ABExpEntity>() {
                @Override
                public void onResponse(Response<ABExpEntity> response) {
                    long afterCallMills = SystemClock.elapsedRealtime();
                    long callIntervalMills = afterCallMills - timeMillis;
                    ABExpEntity entity = response.body();
                    // A failed HTTP status or an empty body counts as a failure for backoff,
                    // exactly like an IOException.
                    if (!response.isSuccessful() || entity == null) {
                        Logger.warn(TAG, "Unexpected response: %s, body: %s, is retry %s", response.rawResponse(), response.errorBody(), isRetry);
                        freeze();
                        ReportUpdate.reportUpdateFail(false, perceiveType, response.errorBody(), "request_error");
                        finishTask();
                    } else {
                        ReportUpdate.reportUpdateSuccess(false, perceiveType, callIntervalMills, isRetry);
                        Logger.info(TAG, "is retry %s, Get Monica entity: version: %s", isRetry, entity.version);
                        // Any successful response clears the backoff even when applying it later
                        // fails.
                        freezeVer.reset();
                        Pair<Boolean, String> isSuccessAndErrorMsg = setResult(entity, timeIntervalMills, startMillis, callIntervalMills, timeMillis, isRetry);
                        if (!isRetry && !UnboxGuard.unbox(isSuccessAndErrorMsg.first)) {
                            retryRequest(ver, timeIntervalMills, timeMillis, isSuccessAndErrorMsg.second);
                        } else {
                            finishTask();
                        }
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    Logger.error(TAG, "Get NewAB failed. " + e.getMessage() + " isRetry: " + isRetry, e);
                    freeze();
                    finishTask();
                }
            });
        }

        /**
         * Must run exactly once per started run so the controller can start the next task and the
         * process lock taken in run is released.
         */
        private void finishTask() {
            controller.done(NewABTask.this);
            Logger.info(TAG, "release lock isSuccess: " + fileLockHelper.releaseLock());
        }

        private boolean isSupportExpValueByConfig(ABExpEntity entity) {
            return entity.hasConfigTag;
        }

        /**
         * Returns null when "ab_center.exp_value_digest_config" is empty or does not parse;
         * callers treat null as "no digest support".
         */
        private ExpValueDigestConfigInfo getExpValueByConfig() {
            String expValueDigestConfigStr = RemoteConfig.getInstance().getStringOrDefault("ab_center.exp_value_digest_config", "");
            if (TextUtils.isEmpty(expValueDigestConfigStr)) {
                Logger.warn(TAG, "getExpValueByConfig configDigestInfoStr is empty");
                return null;
            }
            ExpValueDigestConfigInfo expValueDigestConfigInfo = GsonUtil.fromJson(expValueDigestConfigStr, ExpValueDigestConfigInfo.class);
            if (expValueDigestConfigInfo == null) {
                Logger.warn(TAG, "getExpValueByConfig expValueDigestConfigInfo is null");
                return null;
            }
            return expValueDigestConfigInfo;
        }

        /**
         * Delegates to the AB store with the diff flag and version string; the store decides how a
         * diff update differs from a full one, and only its changed-key list is used here.
         */
        private void saveData(Map<String, String> updateKeys, Set<String> deleteKeys, ABExpEntity entity, List<String> changedKeys) {
            Pair<Boolean, List<String>> result = context.getAbExpNewStore().respondMigrateHandle(false, updateKeys, deleteKeys, entity.diff_tag, String.valueOf(entity.version));
            changedKeys.addAll(result.second);
            Logger.warn(TAG, "exp ab mmkv: " + result.first);
        }

        /**
         * Sends the changed-key count, the old and new versions and the summed key text size to
         * metric 10675.
         */
        private void reportChangeKey(int changedKeySize, long curVersion, long newVersion, long keyDataSize, boolean isOpenCalculate) {
            HashMap<String, String> tags = new HashMap<>();
            HashMap<String, Long> values = new HashMap<>();
            SafeCalls.put(tags, "type", "exp_ab_change_key");
            SafeCalls.put(tags, "is_switch_open", isOpenCalculate + "");
            SafeCalls.put(values, "ab_change_key_size", (long) changedKeySize);
            SafeCalls.put(values, "exp_ab_old_version", curVersion);
            SafeCalls.put(values, "exp_ab_new_version", newVersion);
            SafeCalls.put(values, "key_data_size", keyDataSize);
            ReportUtils.immediatelyReport(10675L, tags, null, values);
        }

        /**
         * Runs only when the monitor switch is on; both snapshots are serialised with the
         * Foundation Gson, and a missing item becomes an empty string so an add or removal still
         * counts as a change.
         */
        private void reportUpgrade() {
            if (!UnboxGuard.unbox(ABExpWorker.this.monitorMonicaUpdateEvent.get())) {
                return;
            }

            Gson gson = Foundation.instance().resourceSupplier().gsonWith(null).get();

            String oldValue = "";
            if (preTestItem != null) {
                oldValue = gson.toJson(preTestItem);
            }

            String newValue = "";
            ABExpPairs.ABExpItem curItem = getTestAbExpItem();
            if (curItem != null) {
                newValue = gson.toJson(curItem);
            }

            // Equal JSON means the test key did not move across this update, so nothing is
            // reported.
            if (Objects.equals(oldValue, newValue)) {
                return;
            }

            Logger.info(TAG, "Test monica monitor key changes from %s to %s", oldValue, newValue);
            Map<String, String> tags = new HashMap<>(4);
            SafeCalls.put(tags, "key", RemoteConfig.getRcProvider().provideMetaInfo().abtestAppKey + "." + "monica_monitor_upgrade_test_monica_key");
            SafeCalls.put(tags, "value", newValue);
            SafeCalls.put(tags, "new_sdk", String.valueOf(true));
            SafeCalls.put(tags, "time", String.valueOf(System.currentTimeMillis()));
            SafeCalls.put(tags, "resource_type", "monica");

            RemoteConfig.getProvider().onStatsReport(10145L, null, tags, null);
        }
    }

    /**
     * Registers the config listener at most once per worker under lockObj, and then rebuilds the
     * map; the fast path returns the cached map without locking.
     */
    private Map<String, Long> getDelayTimeMap() {

        if (updateDelayTimeMap != null) {
            return updateDelayTimeMap;
        }
        synchronized (lockObj) {
            if (!hasRegistered) {
                RemoteConfig.staticRegisterListener(KEY_EXP_UPDATE_DELAY_TIME_CONFIG, false, new ContentListener() {
                    @Override
                    public void onContentChanged(String key, String oldValue, String curValue) {
                        Logger.info(TAG, "getDelayTimeMap update key: " + key + " cur: " + curValue);
                        updateDelayTimeMap = updateDelayTime();
                    }
                });
                hasRegistered = true;
            }
            updateDelayTimeMap = updateDelayTime();
            Logger.info(TAG, "getDelayTimeMap  updateDelayTimeMap: " + updateDelayTimeMap);
        }

        return updateDelayTimeMap;
    }

    /**
     * Parses the control-center string into name-to-seconds entries; with the default JSON this
     * gives 900 for the main process and 1200 and 900 for sub-processes.
     */
    private Map<String, Long> updateDelayTime() {
        String delayWayConfig = ControlCenterHelper.getControlCenter().getExpDelayUpdateTime(KEY_EXP_UPDATE_DELAY_TIME_CONFIG, DEFAULT_DELAY_TIME_CONFIG);
        if (TextUtils.isEmpty(delayWayConfig)){
            Logger.warn(TAG, "setNewUpdateDelayTime delayWayConfig is empty");
            return null;
        }

        Map<String, Long> delayTimeMap = GsonUtil.fromJson(delayWayConfig, new TypeToken<Map<String, Long>>() {
        }.getType());

        return delayTimeMap;
    }

    /**
     * Returns the uid stored by the last successful save, or null if none has been saved.
     */
    public static String dataUid() {
        return ConfigInitializer.getInstance().get("ab_exp_worker_data_uid", null);
    }
}
