/*
 * Fetches the header AB flags from the server and stores them, triggered by load, by gateway
 * version notices and by login changes. Each trigger builds an ABTask and submits it to a
 * SingleTaskController; canReplace decides by uid and immediacy whether a pending task gives way,
 * and if so the new task inherits its remaining delay. execute schedules the task on the thread
 * pool after delayMillis; run compares versions, takes the file lock and sends the request. On a
 * good response, setResult validates the entity, hands the items to the AB store, persists the
 * version, uid and digest, and publishes change events. Each task's AtomicReference value moves
 * from the ABTask.class marker to the ScheduledFuture, then to the QuickCall, or to null once
 * cancelled.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.LimitSizeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.GlobalChangeEvent;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VersionRangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.holder.StringValue;
import com.valdanor.pinduoduo.arch.config.internal.f.ReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.util.AbTestRequestBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigEnvHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.SingleTaskController;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;


/**
 * 处理HeaderAB：加载、网关通知更新、登录态切换获取
 */
public class ABWorker {
    /**
     * Every ABTask is submitted here; tasks remove themselves with scheduler.cancel after
     * finishing or skipping.
     */
    private final SingleTaskController scheduler = new SingleTaskController();
    /**
     * 版本校验失败后使用的缓存版本
     */
    private static StringValue cache = StringValue.getDefault();
    private final ConfigDelegate.Component configProvider;
    /**
     * Passed unchanged to AbTestRequestBuilder.createAbRequest for each request.
     */
    private final Supplier<String> executor;
    /**
     * Highest abVer this worker has applied; setResult publishes a VersionRangeConsumer only when
     * a response exceeds it.
     */
    private volatile long maxVersion;
    private final Environment environment;
    /**
     * Taken by createProcessLock in run before the version check, and released on every later path
     * of run, in canReplace and in both request callbacks.
     */
    private FileLockHelper updateLock;

    public ABWorker(ConfigDelegate.Component configProvider) {
        environment = Foundation.getInstance().getEnvironment();
        updateLock = new FileLockHelper("ab_update_lock");
        this.configProvider = configProvider;
        executor = ConfigEnvHolder.configKeyA;
    }

    /**
     * Checks that the version just written reads back through getLocalVersion. On the first
     * mismatch, cache switches to changed mode with the value "0", so getLocalVersion returns 0,
     * and abVerError is reported; after that, each call only copies the new version into cache.
     */
    private void verifyVersion(String versionString) {
        if (cache.isChanged()) {
            cache.setValue(versionString);
        } else {
            String htVersionString = Long.toString(getLocalVersion());

            if (htVersionString == null || (!NullSafeOps.safeStringEquals(htVersionString, versionString))) {
                cache.setChanged(true);
                cache.setValue("0");
                ErrorReporter.reportVersionError("abVerError", versionString, htVersionString);
            }
        }
    }

    /**
     * Sends a single report holding the number of changed keys, the old and new versions and their
     * key_data_size; diff goes out as is_switch_open.
     */
    private void reportABChange(int updateSize, long oldVersion, long newVersion, long keyDataSize, boolean diff) {
        Map<String, String> props = new HashMap<>();
        NullSafeOps.safeMapPut(props, "type", "ab_change_key");
        NullSafeOps.safeMapPut(props, "is_switch_open", String.valueOf(diff));

        Map<String, Long> value = new HashMap<>();
        NullSafeOps.safeMapPut(value, "ab_change_key_size", (long) updateSize);
        NullSafeOps.safeMapPut(value, "ab_old_version", oldVersion);
        NullSafeOps.safeMapPut(value, "ab_new_version", newVersion);
        NullSafeOps.safeMapPut(value, "key_data_size", keyDataSize);

        ReportUtils.immediatelyReport(10675L, props, null, value);
    }

    /**
     * Compares an item against the backup AB map. With no map, or with an empty uid key set, every
     * item counts as changed. A differing value counts as changed; with equal values, the result
     * is true only when exactly one of "key is in the uid keys" and "type is 2" holds. For
     * example, an equal value with type 2 and a key not in the set is changed, while an equal
     * value with type 2 and a key in the set is not.
     */
    private boolean isItemChanged(ABItem item) {
        Map<String, Boolean> abMap = configProvider.getBackupAbFunction().getBackupAbMap();
        Set<String> abUpdateKeys = configProvider.getBackupAbFunction().getUidAbKeys();

        if (abMap != null && !abUpdateKeys.isEmpty()) {
            Boolean value = NullSafeOps.safeMapGet(abMap, item.key);
            boolean prevValue = value != null && UnboxGuard.unboxBoolean(value);
            boolean updated = abUpdateKeys.contains(item.key);
            boolean isIncremental = item.type == 2;
            if (item.value != prevValue) {
                return true;
            } else return !(updated && isIncremental || (!isIncremental && !updated));
        }

        return true;
    }

    /**
     * True when the backup version supplier reports a version above the local one; a missing
     * supplier counts as version 0.
     */
    private boolean hasNewerVersion() {
        long currentVersion = getLocalVersion();
        Supplier<Long> versionSupplier = configProvider.getBackupAbFunction().getVersionSupplier();
        long maxVersion = versionSupplier == null ? 0 : UnboxGuard.unboxLong(versionSupplier.get());
        return maxVersion > currentVersion;
    }

    private void reportVersionError(long oldVersion, long newVersion, String reason) {
        HashMap<String, String> customMap = new HashMap<>();
        NullSafeOps.safeMapPut(customMap, "ab_old_version", oldVersion + "");
        NullSafeOps.safeMapPut(customMap, "ab_new_version", newVersion + "");

        ErrorReporter.reportCodeWithMap(FailureType.UpdateExceptionError.code, reason, customMap);
    }

    /**
     * Lets subscribers react to the move from previous to current.
     */
    private void dispatchVersionChange(long previous, long current) {
        configProvider.getDispatcher().publish(new VersionRangeConsumer(previous, current));
        Logger.i("PinRC.ABWorker", "version change ab cur: %d; new ab ver %d", previous, current);
    }

    /**
     * Once verifyVersion has flagged a mismatch, cache holds the version; otherwise it is the
     * stored abworker_ab_header_ver, defaulting to "0". Text that can't be parsed, such as "12a",
     * is logged and gives 0.
     */
    public static long getLocalVersion() {
        String localVer;
        if (cache.isChanged()) {
            localVer = cache.getValue();
            Logger.i("PinRC.ABWorker", "ab use cache version: %s", localVer);
        } else {
            localVer = ConfigInitializer.getInstance().getString("abworker_ab_header_ver", "0");
        }

        try {
            return Long.parseLong(localVer);
        } catch (Throwable th) {
            Logger.e("PinRC.ABWorker", "Wrong headerVer: " + localVer, th);
            return 0;
        }
    }

    /**
     * The uid whose data setResult last stored, or null if no data has been stored yet.
     */
    public static String getDataUid() {
        return ConfigInitializer.getInstance().getString("abworker_data_uid", null);
    }

    /**
     * The provider's app key serves as the uid for tasks started by load and by the gateway.
     */
    private String getCurrentUid() {
        return RemoteConfig.getProvider().getAppKey();
    }

    /**
     * @param isPerceived 是否被感知
     */
    public void load(boolean isPerceived, String source) {
        // Refuses in processes where ConfigUtils forbids config work and reports the attempt; run
        // repeats this check in case the task runs elsewhere.
        if (!ConfigUtils.canWorkInCurrentProcess()) {
            Logger.w("PinRC.ABWorker", "load should not update");
            ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "ab load not update");
            return;
        }

        long version = getLocalVersion();

        // isPerceived true gives the task a delay (immediate false); false lets it run without
        // delay.
        scheduler.submit(new ABTask(version, getCurrentUid(), isPerceived, false, source));
    }

    /**
     * Only a gateway version above the local one schedules a fetch; otherwise AB is marked up to
     * date at once.
     */
    public void updateFromGateway(long version, boolean isPerceived) {
        long local = getLocalVersion();

        if (version > local) {
            ReportUpdate.reportPerceive(true, "gateway");
            // The arguments shift here: environment.isProd() becomes the task's isPerceived, so
            // production tasks are delayed, and the caller's isPerceived becomes fromTitan. With
            // compareVersion set to the gateway version, for example 105 against a local 100, run
            // skips the request if the local version has reached 105 by the time the delay ends.
            scheduler.submit(new ABTask(version, getCurrentUid(), environment.isProd(), isPerceived, "gateway"));
        } else {
            UpdateToDate.getInstance("ab").setUpdated(true);
        }
    }

    public synchronized void onLoggingChanged(String uid, String preUid) {
        Logger.i("PinRC.ABWorker", "onLoggingChanged. submit ABTask. uid %s, preUid: %s", uid, preUid);
        // An empty uid means a logout.
        String source = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        ReportUpdate.reportPerceive(true, source);
        // Immediate task for the new uid; canReplace lets it displace a pending task for a
        // different uid.
        scheduler.submit(new ABTask(getLocalVersion(), uid, false, false, source));
    }

    /**
     * The AtomicReference value tracks scheduling: ABTask.class after construction, the
     * ScheduledFuture after execute, the QuickCall once run sends the request, and null after
     * canReplace cancels the task.
     */
    class ABTask extends AtomicReference<Object> implements SingleTaskController.Task, Runnable {
        private final String uid;
        /**
         * True means no delay; after construction it can only become true through inheritDelay.
         */
        private boolean immediate;
        /**
         * Monotonic time of creation, used for queue time and for inheriting a delay.
         */
        private final long createTime;
        private long delayMillis;
        /**
         * Delayed tasks skip the request once the local version is at least this value.
         */
        private long compareVersion;
        /**
         * Only triggers reportTitanUpdate in run.
         */
        private boolean fromTitan;
        private String source;

        ABTask(long compareVersion, String uid, boolean isPerceived, boolean fromTitan, String source) {
            // The class object serves as the "not yet scheduled" marker that execute and run test
            // for.
            super(ABTask.class);
            this.uid = uid;
            this.immediate = !isPerceived;
            this.createTime = SystemClock.elapsedRealtime();
            this.compareVersion = compareVersion;
            this.fromTitan = fromTitan;
            this.source = source;
            if (!immediate) {
                setDelayTime();
            } else {
                delayMillis = 0L;
            }
        }

        /**
         * Outside debug, a delay still pending from an earlier computation is reused. Otherwise
         * the delay is drawn from the config JSON: in debug, a random value up to
         * mainProcessDelayTime; otherwise a random value up to subProcessRandomDelayTime plus
         * subProcessFixedDelayTime, which is then saved.
         */
        private void setDelayTime() {
            long current = System.currentTimeMillis();
            boolean isDebug = ConfigUtils.isDebugEnabled();

            if (!isDebug) {
                long lastDelayTime = getSavedLong("ab_last_delay_time");
                long lastSetTimeMillis = getSavedLong("ab_last_set_time_millis");
                Logger.i("PinRC.ABWorker", "lastDelayTime is " + lastDelayTime + ", lastSetTimeMillis is " + lastSetTimeMillis);
                // Wall-clock interval since the saved delay was set; a negative value means the
                // clock moved back, and the task then gets no delay.
                long lastAndCurrentTimeInterval = current - lastSetTimeMillis;

                if (lastAndCurrentTimeInterval < 0) {
                    Logger.i("PinRC.ABWorker", "timeInterval is negative");
                    delayMillis = 0;
                    return;
                }

                // Example: a saved delay of 600000 set 200000 ms ago leaves 400000 ms to wait.
                // With nothing saved, both values are 0 and this branch never applies.
                if (lastAndCurrentTimeInterval < lastDelayTime) {
                    long toSleep = lastDelayTime - lastAndCurrentTimeInterval;
                    delayMillis = toSleep;
                    Logger.i("PinRC.ABWorker", "setDelayTime toSleep: " + delayMillis);
                    return;
                }
            }


            String delayWayConfig = RemoteConfig.getInstance().getStringOrDefault("config.gateway_update_ab_delay_max_time",
                    "{\"mainProcessDelayTime\":300000,\"subProcessRandomDelayTime\":1800000,\"subProcessFixedDelayTime\":600000}");
            // An empty config gives a random delay under 1800000 ms, which is not saved.
            if (TextUtils.isEmpty(delayWayConfig)) {
                Logger.w("PinRC.ABWorker", "setDelayTime delayWayConfig is empty");
                double toSleep = Math.random() * 1800000L;
                delayMillis = (long) toSleep;
                Logger.i("PinRC.ABWorker", "setDelayTime toSleep: " + delayMillis + " process: " + ProcessUtils.getProcessName());
                return;
            }

            Type type = new TypeToken<Map<String, Long>>() {
            }.getType();
            Map<String, Long> delayTimeWayMap = (Map<String, Long>) GsonUtil2.fromJsonType(delayWayConfig, type);
            Logger.i("PinRC.ABWorker", "setDelayTime  delayTimeWayMap: " + delayTimeWayMap);
            // Invalid JSON is handled like an empty config.
            if (delayTimeWayMap == null) {
                Logger.w("PinRC.ABWorker", "setDelayTime delayTimeWayMap is null");
                double toSleep = Math.random() * 1800000L;
                delayMillis = (long) toSleep;
                Logger.i("PinRC.ABWorker", "setDelayTime toSleep: " + delayMillis + " process: " + ProcessUtils.getProcessName());
                return;
            }

            // Debug draws from mainProcessDelayTime, and a missing or non-positive value falls
            // back to 1800000 ms; this delay is not saved.
            if (isDebug) {
                Long maxDelayObj = NullSafeOps.safeMapGet(delayTimeWayMap, "mainProcessDelayTime");
                long maxDelatTime = maxDelayObj == null ? 1800000L : UnboxGuard.unboxLong(maxDelayObj);
                maxDelatTime = maxDelatTime > 0 ? maxDelatTime : 1800000L;
                double toSleep = Math.random() * maxDelatTime;
                delayMillis = (long) toSleep;
            } else {
                Long randomDelayObj = NullSafeOps.safeMapGet(delayTimeWayMap, "subProcessRandomDelayTime");
                Long fixedDelayObj = NullSafeOps.safeMapGet(delayTimeWayMap, "subProcessFixedDelayTime");
                long randomDelayTime = randomDelayObj == null ? 1800000L : UnboxGuard.unboxLong(randomDelayObj);
                long subFixedTime = fixedDelayObj == null ? 600000L : UnboxGuard.unboxLong(fixedDelayObj);
                randomDelayTime = randomDelayTime > 0 ? randomDelayTime : 1800000L;
                subFixedTime = subFixedTime > 0 ? subFixedTime : 600000L;

                // With the default values the delay falls between 600000 and 2400000 ms; saving it
                // with the wall-clock time lets later tasks wait only for the rest of it.
                double toSleep = Math.random() * randomDelayTime;
                delayMillis = (long) toSleep + subFixedTime;
                saveDelayTime(delayMillis, current);
            }
            Logger.i("PinRC.ABWorker", "setDelayTime toSleep: " + delayMillis + " process: " + ProcessUtils.getProcessName());
        }

        private void saveDelayTime(long delayTime, long setTimeMillis) {
            ConfigInitializer.getInstance().putLong("ab_last_delay_time", delayTime);
            ConfigInitializer.getInstance().putLong("ab_last_set_time_millis", setTimeMillis);
        }

        /**
         * Unset keys read as 0.
         */
        private long getSavedLong(String key) {
            return ConfigInitializer.getInstance().getLong(key, 0);
        }

        /**
         * 写入结果
         */
        private void setResult(ABEntity entity, long queueTime, final long createTime, final long responseTimeCost, long updateStartTimestamp) {
            // In prod, a response older than the local version is rejected and reported before
            // anything is stored.
            long previous = getLocalVersion();
            // Despite its name, this holds a monotonic timestamp that is passed to
            // reportSaveSuccess.
            long currentVersion = SystemClock.elapsedRealtime();
            if (entity.abVer < previous && NullSafeOps.safeStringEquals("prod", ConfigEnvHolder.envName.get())) {
                Logger.w("PinRC.ABWorker", "setResult local version is larger");
                reportVersionError(previous, entity.abVer, "local version is larger");
                return;
            }

            Set<String> valueKeys = new HashSet<>();
            // A null item list aborts without storing anything or marking AB as updated.
            if (entity.items == null) {
                Logger.i("PinRC.ABWorker", "setResult entity items is null");
                return;
            }

            try {
                Gson gson = Foundation.getInstance().getServices().getDefaultGson().get();
                Map<String, String> abMap = new HashMap<>(entity.items.size());
                Map<String, String> printMap = new HashMap<>();
                Set<String> updateKeys = new HashSet<>();
                Type abItemType = new TypeToken<ABItem>() {
                }.getType();
                Logger.w("PinRC.ABWorker", "digest: " + entity.digest);
                // An empty digest aborts here, before any storage.
                boolean invalidDigest = TextUtils.isEmpty(entity.digest);
                if (invalidDigest) {
                    Logger.w("PinRC.ABWorker", "setResult invalid digest");
                    reportVersionError(previous, entity.abVer, "setResult invalid digest");
                    return;
                }

                // Only type 0 (full) and type 1 (incremental) are accepted; type_invalid records
                // the outcome of this check.
                boolean invalidType = !(entity.type == 0 || entity.type == 1);
                if (invalidType) {
                    ConfigInitializer.getInstance().putBoolean("type_invalid", true);
                    Logger.w("PinRC.ABWorker", "setResult invalid type");
                    reportVersionError(previous, entity.abVer, "setResult invalid type");
                    return;
                } else {
                    ConfigInitializer.getInstance().putBoolean("type_invalid", false);
                }

                // Computed once, before the loop, and used both for collecting keys and for
                // choosing the key set after the store call.
                boolean hasNewerVersion = hasNewerVersion();
                for (ABItem item : entity.items) {
                    if (item != null && !TextUtils.isEmpty(item.key)) {
                        printMap.put(item.key, item.toString());
                        // In incremental responses, only the names of items with updateFlag 1 go
                        // to the store as updateKeys; every other item is stored as its Gson JSON
                        // in abMap.
                        if (entity.type == 1 && item.updateFlag == 1) {
                            updateKeys.add(item.key);
                        } else {
                            abMap.put(item.key, gson.toJson(item, abItemType));
                        }
                        if (hasNewerVersion) {
                            // An incremental response counts all of its keys as changed; a full
                            // response counts only those that isItemChanged reports.
                            if (entity.type == 1 || isItemChanged(item)) {
                                valueKeys.add(item.key);
                            }
                        }
                    }
                }

                // When the backup has no newer version, the store's returned second element
                // replaces the keys collected in the loop as the changed set.
                Pair<?, Set<String>> result = configProvider.getAbStore().respondMigrateHandle(true, abMap, updateKeys, entity.type == 1, String.valueOf(entity.abVer));
                if (!hasNewerVersion) {
                    valueKeys = result.second;
                }
                ConfigUtils.printUpdatedKeys("PinRC.ABWorker", printMap, String.valueOf(entity.abVer));
                Logger.w("PinRC.ABWorker", "mmkv: " + result.first);
            } catch (Exception e) {
                Logger.e("PinRC.ABWorker", "setResult exception", e);
                return;
            }

            if (entity.abVer > maxVersion) {
                maxVersion = entity.abVer;
                // getLocalVersion still returns the old version here because the new one is
                // written below, so for example old 100 and response 120 publish the range 100 to
                // 120.
                dispatchVersionChange(getLocalVersion(), entity.abVer);
            }

            // The uid and version are written first; verifyVersion then reads the version back and
            // switches to the cache on a mismatch.
            ConfigInitializer.getInstance().putString("abworker_data_uid", uid);
            ConfigInitializer.getInstance().putString("abworker_ab_header_ver", Long.toString(entity.abVer));
            verifyVersion(Long.toString(entity.abVer));
            ConfigInitializer.getInstance().putString("ab_digest", entity.digest);
            //标记AB已更新
            configProvider.getExpCommonStore().putString(ConfigUtils.getAbUpgradedKey(), Boolean.TRUE.toString());
            UpdateToDate.getInstance("ab").setUpdated(true);

            configProvider.getDispatcher().publish(new GlobalChangeEvent(String.valueOf(entity.abVer), 1));
            configProvider.getDispatcher().publish(new ABConsumer());
            Logger.i("PinRC.ABWorker", "ab key size: %s", valueKeys.size());
            reportABChange(valueKeys.size(), previous, entity.abVer, ConfigUtils.totalLength(valueKeys), true);
            //notify ab change
            LimitSizeConsumer.dispatchInChunks(valueKeys, this::notifyKeyChange);
            ConfigInitializer.getInstance().putBoolean("ab_update_flag", false);
            ReportUpdate.reportSaveSuccess(true, queueTime, updateStartTimestamp, createTime, responseTimeCost, currentVersion, previous, entity.abVer, entity.type == 1, source, false);
            Logger.i("PinRC.ABWorker", "AB Updated. dataUid: %s; curUid: %s; abVer: %s",
                    ConfigInitializer.getInstance().getString("abworker_data_uid", "null"),
                    getCurrentUid(),
                    ConfigInitializer.getInstance().getString("abworker_ab_header_ver", "null"));
        }

        private void notifyKeyChange(Set<String> keys) {
            // The chunk is copied into a list for the event.
            configProvider.getDispatcher().publish(new ABKeyChangeConsumer(new ArrayList<>(keys)));
        }

        @Override
        public boolean canReplace(SingleTaskController.Task that) {
            // Keeps this task (returns false) when that has the same uid and either that is not
            // immediate or this one is; for the same uid, replacement happens only when that is
            // immediate and this task is not. A different uid, or a null that, always leads to
            // replacement.
            if (that != null && ObjectUtils.equals(((ABTask) that).uid, uid) && (!((ABTask) that).immediate || immediate)) {
                return false;
            }

            // Clearing the reference to null makes the compareAndSet in execute and run fail, so a
            // schedule or request that races with this call is dropped.
            Object task = getAndSet(null);
            if (task instanceof ScheduledFuture) {
                ((ScheduledFuture) task).cancel(false);
            } else if (task instanceof QuickCall) {
                ((QuickCall) task).cancel();
            }

            if (that != null) {
                ((ABTask) that).inheritDelay(this);
            }

            // Releases the lock in case this task's run had already taken it.
            updateLock.releaseLock();
            return true;
        }

        /**
         * Copies the replaced task's remaining delay; the result is immediate if either task is.
         * Example: the old task was created at t=1000 ms with a 60000 ms delay and this one at
         * t=21000 ms, so 60000 - 20000 = 40000 ms remain.
         */
        void inheritDelay(ABTask that) {
            immediate |= that.immediate;
            delayMillis = immediate ? 0 : that.delayMillis - (createTime - that.createTime);
            // A delay that has already run out becomes 0 and does not go negative.
            if (delayMillis < 0) {
                delayMillis = 0;
            }
        }

        @Override
        public void execute(SingleTaskController controller) {
            Object oldTask = get();
            // Only a task still in the marker state is scheduled; if canReplace cleared it in the
            // meantime, the compareAndSet fails and the new future is cancelled.
            if (oldTask == ABTask.class) {
                ScheduledFuture newTask = ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#AbWorkerStart", this, delayMillis, TimeUnit.MILLISECONDS);
                if (!compareAndSet(oldTask, newTask)) {
                    newTask.cancel(false);
                }
            }
        }

        @Override
        public void run() {
            Object oldTask;
            // 等待execute写入调度句柄
            do {
                oldTask = get();
            } while (oldTask == ABTask.class);
            // Null means canReplace cancelled the task.
            if (oldTask == null) {
                return;
            }

            if (!ConfigUtils.canWorkInCurrentProcess()) {
                Logger.w("PinRC.ABWorker", "ABTask should not run in other process");
                ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "ABTask should not run in other process");
                return;
            }

            updateLock.createProcessLock();
            long local = getLocalVersion();
            // A delayed task is dropped when the local version has already reached compareVersion;
            // an exact match is also reported.
            if (!immediate && local >= this.compareVersion) {
                Logger.i("PinRC.ABWorker", "ab has updated, localVersion: " + local + " compareVer: " + compareVersion);
                scheduler.cancel(this);
                if (local == compareVersion) {
                    ReportUtils.reportTitanUpdate(local, compareVersion);
                }
                updateLock.releaseLock();
                return;
            }

            if (fromTitan) {
                Logger.i("PinRC.ABWorker", "isFromTitan: " + ConfigUtils.isTestEnabled());
                ReportUtils.reportTitanUpdate(local, compareVersion);
            }

            // The request carries the current local version, which is read again after the check
            // above.
            final QuickCall htRequest = AbTestRequestBuilder.createAbRequest(uid, executor, getLocalVersion(), configProvider);
            // Fails if canReplace cleared the reference after the check above; the request is then
            // never sent and the lock is released.
            if (compareAndSet(oldTask, htRequest)) {
                final long updateStartTimestamp = SystemClock.elapsedRealtime();
                // Time between creating the task and starting the request, including any delay.
                final long queueTime = updateStartTimestamp - createTime;
                ReportUpdate.reportUpdateStart(true, source, queueTime, false, "", "", false);
                htRequest.enqueue(new QuickCall.Callback<ABEntity>() {
                    @Override
                    public void onFailure(IOException e) {
                        Logger.e("PinRC.ABWorker", "Get AB failed. " + e.getMessage(), e);
                        ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "ab request failed");
                        // On failure, the task also leaves the scheduler and frees the lock, so a
                        // later submission can run.
                        scheduler.cancel(ABTask.this);
                        updateLock.releaseLock();
                        ReportUpdate.reportUpdateFail(true, source, e.getMessage(), "request_error", false);
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<ABEntity> response) {
                        long requestTimeCost = SystemClock.elapsedRealtime() - updateStartTimestamp;
                        ABEntity entity = response.getData();
                        // A failed status or an empty body is reported and nothing is stored; in
                        // both outcomes the task then leaves the scheduler and frees the lock.
                        if (!response.isSuccessful() || entity == null) {
                            HashMap<String, String> customMap = new HashMap<>();
                            NullSafeOps.safeMapPut(customMap, "response_is_success", response.isSuccessful() + "");
                            ErrorReporter.reportCodeWithMap(FailureType.UpdateExceptionError.code, "ab unexpected response", customMap);
                            Logger.e("PinRC.ABWorker", "Unexpected response: %s, body: %s", response.getRawResponse(), response.getMessage());
                            ReportUpdate.reportUpdateFail(true, source, response.getMessage(), "request_error", false);
                        } else {
                            ReportUpdate.reportUpdateSuccess(true, source, requestTimeCost, false, false);
                            Logger.i("PinRC.ABWorker", "Get AB entity, version: %s, isDiff: %s", entity.abVer, entity.type == 1);
                            setResult(entity, queueTime, createTime, requestTimeCost, updateStartTimestamp);
                        }

                        scheduler.cancel(ABTask.this);
                        updateLock.releaseLock();
                    }
                });
            } else {
                updateLock.releaseLock();
            }
        }
    }

    /**
     * Server response body for the AB request; setResult requires a non-empty digest, a non-null
     * items list and a type of 0 or 1.
     */
    public static class ABEntity {
        @SerializedName("items")
        public List<ABItem> items;
        @SerializedName("ab_ver")
        public long abVer;
        /**
         * The default of -1 makes a response without a type fail the type check in setResult.
         */
        @SerializedName("type")
        public int type = -1; // 0:全量更新 1:增量更新
        @SerializedName("digest")
        public String digest;

        @Override
        public String toString() {
            return "ABEntity{" +
                    "items=" + items +
                    ", abVer=" + abVer +
                    ", type=" + type +
                    ", digest='" + digest + '\'' +
                    '}';
        }
    }
}
