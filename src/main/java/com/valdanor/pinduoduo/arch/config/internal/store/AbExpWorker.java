/*
 * Keeps the locally stored A/B experiment data current. Gateway version signals, login changes and
 * manual requests each become an UpdateTask submitted to a SingleTaskController, which may let a
 * newer task replace a pending one. A task is scheduled on the thread pool after an optional
 * random delay. It then takes a process file lock, requests data for the current version, merges
 * the returned key switches into the experiment store (resolving digested values through a remote
 * config), saves the new version and notifies listeners. Failures feed FreezeTracker, which holds
 * back further attempts for the same gateway version for growing intervals.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.event.ChangedKeyManager;
import com.valdanor.pinduoduo.arch.config.event.LimitSizeConsumer;
import com.valdanor.pinduoduo.arch.config.call.CallManager;
import com.valdanor.pinduoduo.arch.config.call.PendingRequest;
import com.valdanor.pinduoduo.arch.config.call.Response;
import com.valdanor.pinduoduo.arch.config.call.SystemCallFetcher;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ExpAbKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.GlobalChangeEvent;
import com.valdanor.pinduoduo.arch.config.internal.store2.ExpCommonDataStore;
import com.valdanor.pinduoduo.arch.config.internal.f.ReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.holder.LongValue;
import com.valdanor.pinduoduo.arch.config.internal.util.ConfigEnvHolder;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.SingleTaskController;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.ReportConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.net_base.hera.exception.RequestIOException;
import com.valdanor.pinduoduo.net_base.hera.exception.ResponseIOException;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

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
 * Update work of local ABExp.
 *
 */
public class AbExpWorker {

    private static final String TAG = "PinRC.ABExpWorker";
    /**
     * Static, so it is shared by every worker. Once marked changed, getCurrentVersion reads this
     * value instead of the persisted one; only reportVersionUpgrade marks it.
     */
    private static final LongValue cacheState = LongValue.getDefault();
    /**
     * Parsed delay settings. Null until the first getDelayTimeMap call, and replaced by the config
     * listener whenever its key changes.
     */
    private Map<String, Long> delayTimeMap;
    /**
     * Every UpdateTask goes through this controller, which calls back into the task's canReplace
     * and execute.
     */
    private final SingleTaskController taskQueue = new SingleTaskController();
    private final Object lock = new Object();
    /**
     * Guarded by lock, so the delay-config listener is registered at most once per worker.
     */
    private boolean listenerRegistered = false;
    private final ConfigDelegate.Component host;
    /**
     * Once set it is never cleared, so only the first large-gap gateway version of this worker
     * skips the random delay.
     */
    private boolean immediateSubmitted = false;
    private final Supplier<String> uidSource;
    /**
     * A process lock created at the start of run and released by releaseLock or canReplace.
     */
    private final FileLockHelper updateFlag = new FileLockHelper("exp_ab_update");
    /**
     * Read only after a successful apply, to tell the update manager that experiment data changed.
     */
    private final Supplier<UpdateManager> configStore;
    private final FreezeTracker freezeTracker = new FreezeTracker();

    public AbExpWorker(ConfigDelegate.Component component, final Supplier<UpdateManager> configStore) {
        this.host = component;
        this.uidSource = ConfigEnvHolder.configKeyC;
        this.configStore = configStore;
    }

    private String getCurrentUid() {
        return RemoteConfig.getProvider().getAppKey();
    }


    /**
     * Returns the cached version while the cache is flagged as changed, otherwise the persisted
     * version. The persisted value defaults to 0, so with nothing stored every positive incoming
     * version counts as newer.
     */
    private long getCurrentVersion() {
        if (cacheState.isChanged()) {
            long version = UnboxGuard.unboxLong(cacheState.getValue());
            Logger.i(TAG, "exp use cache version: %s", version);
            return version;
        }
        return host.getExpCommonStore().getLong("key_monica_version", 0L);
    }

    private void saveVersion(long newVersion) {
        host.getExpCommonStore().putLong("key_monica_version", newVersion);
    }

    /**
     * Uses double-checked loading: a non-null cached map is returned without locking, otherwise
     * the map is loaded under lock. A null load result is not cached, so the next call takes the
     * lock and loads again.
     */
    private Map<String, Long> getDelayTimeMap() {
        Map<String, Long> cacheMap = delayTimeMap;
        if (cacheMap != null) {
            return cacheMap;
        }

        synchronized (lock) {
            if (!listenerRegistered) {
                // Keeps the cached map in step with later config changes, so tasks created
                // afterwards use the new delays without a restart.
                RemoteConfig.addListener("config.exp_ab_update_delay_time", false, new ConfigChangeListener() {
                    @Override
                    public void onConfigChange(String key, String prev, String cur) {
                        Logger.i(TAG, "getDelayTimeMap update key: " + key + " cur: " + cur);
                        delayTimeMap = loadDelayTimeMap();
                    }
                });
                listenerRegistered = true;
            }
            delayTimeMap = loadDelayTimeMap();
            Logger.i(TAG, "getDelayTimeMap  updateDelayTimeMap: " + delayTimeMap);
        }

        return delayTimeMap;
    }

    /**
     * Falls back to the built-in JSON when the key is absent. Returns null only for an empty
     * string, and otherwise returns whatever the Gson helper parses.
     */
    private Map<String, Long> loadDelayTimeMap() {
        String delayWayConfig = RemoteConfig.getInstance().getStringOrDefault("config.exp_ab_update_delay_time",
                "{\"mainProcessDelayTime\":900,\"subProcessRandomDelayTime\":1200,\"subProcessFixedDelayTime\":900}");
        if (TextUtils.isEmpty(delayWayConfig)) {
            Logger.w(TAG, "setNewUpdateDelayTime delayWayConfig is empty");
            return null;
        }

        return GsonUtil2.fromJsonType(delayWayConfig, new TypeToken<Map<String, Long>>(){}.getType());
    }

    /**
     * Returns the uid written by the last successful apply, or null if none has happened yet.
     */
    public static String getWorkerUid() {
        return ConfigInitializer.getInstance().getString("ab_exp_worker_data_uid", null);
    }

    /**
     * Update abExp specified by keys.
     *
     * @param keys keys to be updated
     */
    public void updateManually(List<String> keys, Long version, String from) {
        // Manual updates are refused in processes where updates may not run, and the refusal is
        // reported as an error.
        if (!ConfigUtils.canWorkInCurrentProcess()) {
            Logger.w(TAG, "load should not update");
            ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "ab load not update");
            return;
        }
        Logger.i(TAG, "[updateTask] updateAbExpManually, is delay: %s",  version != null);
        ReportUpdate.reportPerceive(false, from);
        // A non-null version selects the delayed path; a null version gives an immediate task that
        // updates the given keys.
        taskQueue.submit(new UpdateTask(version, keys,  version != null, getCurrentUid(), from));
    }

    /**
     * Test new abexp version, if new, update it from remote.
     */
    public void onGatewayVersion(long newMonicaVer) {
        // Only a version above the current one starts work, and versions frozen after repeated
        // failures are dropped before any task is created.
        long curVer = getCurrentVersion();
        if (newMonicaVer > curVer) {
            ReportUpdate.reportPerceive(false, "gateway");
            if (freezeTracker.isFrozen(newMonicaVer)) {
                Logger.i(TAG, "monica version %d is Frozen due to fail too many times.", newMonicaVer);
                return;
            }

            // The gap is treated as seconds and divided by 86400 with integer division. For
            // example, curVer 1000 and newMonicaVer 260200 give a gap of 259200, which is 3 days;
            // any gap under 86400 gives 0.
            long intervalDays = (newMonicaVer - curVer) / 60 / 60 / 24;
            Logger.i(TAG, "newVer: %s, curVer: %s, intervalDays: %s", newMonicaVer, curVer, intervalDays);
            // Skips the delay only once per worker, and only when the gap exceeds the configured
            // day threshold; every other new version goes through the delayed path.
            if (!immediateSubmitted && intervalDays > ReportConfig.getExpImmediateIntervalDays()) {
                Logger.i(TAG, "[updateTask] Receive new monica version %s from gateway. interval days is %s, submit immediate NewABTask.", newMonicaVer, intervalDays);
                taskQueue.submit(new UpdateTask(newMonicaVer, null, false, getCurrentUid(), "gateway"));
                immediateSubmitted = true;
            } else {
                Logger.i(TAG, "[updateTask] Receive new monica version %s from gateway. interval days is %s, submit delay NewABTask.", newMonicaVer, intervalDays);
                taskQueue.submit(new UpdateTask(newMonicaVer, null, true, getCurrentUid(), "gateway"));
            }
        } else {
            // An equal or older gateway version means local data is already current.
            UpdateToDate.getInstance("exp").setUpdated(true);
        }
    }

    /**
     * An empty uid is read as logout. The task has no version and no delay, so it is immediate and
     * canReplace lets it displace any pending task.
     */
    public synchronized void onLoggingChanged(String uid) {
        Logger.i(TAG, "[updateTask] onLoggingChanged, newUid: %s",  uid);
        String source = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        ReportUpdate.reportPerceive(false, source);
        taskQueue.submit(new UpdateTask(uid, source));
    }

    /**
     * The inherited reference records the task's stage: the UpdateTask.class marker when created,
     * a ScheduledFuture after execute, a PendingRequest once run builds the call, and null once
     * canReplace cancels it.
     */
    public class UpdateTask extends AtomicReference<Object> implements SingleTaskController.Task, Runnable {

        private Long version;
        private String uid;
        private List<String> keys;
        private long sleepSec;
        private boolean immediate;
        private String source;
        private long startTime;

        UpdateTask(Long version, List<String> keys, boolean useDelayLogic, String uid, String source) {
            // The class object works as the "not scheduled yet" marker that execute and run check
            // for.
            super(UpdateTask.class);
            this.version = version;
            this.uid = uid;
            this.keys = keys;
            this.sleepSec = 0;
            this.source = source;
            this.startTime = SystemClock.elapsedRealtime();
            // The delay is computed only on the delayed path with a known version; in every other
            // case sleepSec stays 0.
            this.immediate = !useDelayLogic;
            if (useDelayLogic && version != null) {
                computeDelay();
            }
        }

        UpdateTask(String uid, String source) {
            this(null, null, false, uid, source);
        }

        @Override
        public void run() {
            // Wait until the scheduled future has replaced the initial marker
            Object preRequest;
            // With a zero delay, run can start before execute has stored the future, so it spins
            // until the marker has been replaced.
            do {
                preRequest = get();
            } while (preRequest == UpdateTask.class);

            // Null means canReplace cancelled this task before it started.
            if (preRequest == null) {
                return;
            }

            if (!ConfigUtils.canWorkInCurrentProcess()) {
                Logger.w(TAG, "NewABTask should not run in other process");
                ErrorReporter.reportCode(FailureType.UpdateExceptionError.code, "NewABTask should not run in other process");
                return;
            }

            // From here on, every exit path calls releaseLock so the process lock does not stay
            // held.
            updateFlag.createProcessLock();
            long curVer = getCurrentVersion();
            // A version at or below the current one is skipped; for example, curVer 500 and
            // version 500 end here. Manual and login tasks have a null version and always go on.
            if (version != null && curVer >= UnboxGuard.unboxLong(version)) {
                Logger.w(TAG, "update ab curVer: " + curVer + " newVer: " + version);
                releaseLock();
                return;
            }
            ReportUtils.reportExpTitanUpdate(curVer, version == null ? 0L : UnboxGuard.unboxLong(version));
            AbExpKvsModel abExpKvsModel = loadDigestConfig();
            // The request carries the digest config's version, or 0 when that config is missing or
            // unparseable.
            long configVersion = abExpKvsModel != null ? abExpKvsModel.expVersion : 0;
            PendingRequest<ExpEntity> pendingRequest = CallManager.buildAbExpCall(uidSource, keys, curVer, false, configVersion, host);
            // Swapping the future for the request lets a later canReplace cancel the network call.
            // The swap fails when canReplace has already set the reference to null, and then
            // nothing is sent.
            if (!compareAndSet(preRequest, pendingRequest)) {
                releaseLock();
                return ;
            }

            Logger.i(TAG, "start update Monica from remote");
            long paramStart =  SystemClock.elapsedRealtime();
            // Time from task creation to request start, which includes any scheduled delay.
            long preCost = paramStart - startTime;
            Logger.i(TAG,  "request network shouldExpConfigCheck is true");
            fetchEntity(pendingRequest, curVer, preCost, paramStart, false, "");
        }

        /**
         * The store merges updates and deletions and returns the keys it changed as the pair's
         * second element. Those keys are added to the caller's set, which applyEntity then uses
         * for events and stats.
         */
        private void saveChangedKeys(Map<String, String> updateItems, Set<String> isDeleteKeys, ExpEntity entity, Set<String> changedKeys) {
            Pair<?, Set<String>> migrateResult = host.getAbExpStore().respondMigrateHandle(false, updateItems, isDeleteKeys, entity.diffTag,String.valueOf(entity.expVersion));
            changedKeys.addAll(migrateResult.second);
            Logger.i(TAG, "saveData end, changed key size: %s", migrateResult.second.size());
        }

        /**
         * Sends one immediate report tagged with the changed-key count, the old and new versions
         * and the total length of the changed keys.
         */
        private void reportChangeStats(int changedKeySize, long oldVer, long newVer, long totalLength, boolean isAbExpSuccess) {
            Map<String, String> stringTags = new HashMap<>();
            NullSafeOps.safeMapPut(stringTags, "type", "exp_ab_change_key");
            NullSafeOps.safeMapPut(stringTags, "is_switch_open", "" + isAbExpSuccess);

            Map<String, Long> longTags = new HashMap<>();
            NullSafeOps.safeMapPut(longTags, "ab_change_key_size", (long) changedKeySize);
            NullSafeOps.safeMapPut(longTags, "exp_ab_old_version", oldVer);
            NullSafeOps.safeMapPut(longTags, "exp_ab_new_version", newVer);
            NullSafeOps.safeMapPut(longTags, "key_data_size", totalLength);

            ReportUtils.immediatelyReport(10675L, stringTags, null, longTags);
        }

        /**
         * Copies the chunk into a list before publishing, so the event does not hold the caller's
         * collection.
         */
        private void notifyKeysChanged(Set changedKeys) {
            host.getDispatcher().publish(new ExpAbKeyChangeConsumer(new ArrayList<>(changedKeys)));
        }

        /**
         * isDebugEnabled: random delay within mainProcessDelayTime.
         * otherwise: random delay within subProcessRandomDelayTime plus subProcessFixedDelayTime.
         **/
        private void computeDelay() {
            // Without a delay map the task sleeps a random time under 300 seconds, and only when
            // the version is recent enough.
            Map<String, Long> delayTimeWayMap = getDelayTimeMap();
            if (delayTimeWayMap == null) {
                Logger.w(TAG, "setNewUpdateDelayTime delayTimeWayMap is null");
                applyDelay(300, 0);
                return;
            }
            Long limitTime = NullSafeOps.safeMapGet(delayTimeWayMap, "mainProcessDelayTime");
            long limitTimeValue = limitTime == null ? 900 : UnboxGuard.unboxLong(limitTime);
            // Missing or non-positive settings fall back to fixed values. Here
            // mainProcessDelayTime becomes 900; below, the random part becomes 1800 and the fixed
            // part 900.
            limitTimeValue = limitTimeValue <= 0 ? 900 : limitTimeValue;

            if (ConfigUtils.isDebugEnabled()) {
                applyDelay(limitTimeValue, 0);
            } else {
                Long mainProcRandomDelay = NullSafeOps.safeMapGet(delayTimeWayMap, "subProcessRandomDelayTime");
                Long mainProcAverageDelay = NullSafeOps.safeMapGet(delayTimeWayMap, "subProcessFixedDelayTime");
                long mainProcRandomDelayValue = mainProcRandomDelay == null ? 1800 : UnboxGuard.unboxLong(mainProcRandomDelay);
                long mainProcAverageDelayValue = mainProcAverageDelay == null ? 900 : UnboxGuard.unboxLong(mainProcAverageDelay);
                mainProcRandomDelayValue = mainProcRandomDelayValue > 0 ? mainProcRandomDelayValue : 1800;
                mainProcAverageDelayValue = mainProcAverageDelayValue > 0 ? mainProcAverageDelayValue : 900;
                // With the default config (random 1200, fixed 900), a recent version sleeps
                // between 900 and 2099 seconds.
                applyDelay(mainProcRandomDelayValue, mainProcAverageDelayValue);
            }
            Logger.i(TAG, "setDelayTime toSleep: " + sleepSec);
        }

        /**
         * The version is taken as seconds after a fixed base, so delaySec is its age. A delay is
         * applied only when the age is under limitTime + fixedDelayTime. For example, with 1200
         * and 900, a version 600 seconds old sleeps a random 0–1199 seconds plus 900, while one
         * 3000 seconds old keeps sleepSec 0 and runs at once.
         */
        private void applyDelay(long limitTime, long fixedDelayTime) {
            if (version == null) {
                version = 0L;
            }
            long publishSec = 1577808000L + UnboxGuard.unboxLong(version);
            long curSec = System.currentTimeMillis() / 1000;
            long delaySec = curSec - publishSec;

            if (delaySec < limitTime + fixedDelayTime) {
                sleepSec = (long) (limitTime * Math.random()) + fixedDelayTime;
                Logger.i(TAG, "create delayed NewABTask. toSleepSec: %d. publishSec: %s, limitTime: %s, fixedDelayTime: %s", sleepSec, publishSec, limitTime, fixedDelayTime);
            }
        }

        /**
         * Tasks without a version, or with a negative one, never freeze anything.
         */
        private void markUpgradeFailed(boolean useSystemDns) {
            if (version != null && UnboxGuard.unboxLong(version) >= 0) {
                freezeTracker.markFailed(UnboxGuard.unboxLong(version), useSystemDns);
            }
        }

        /**
         * Returns (done, reason). When done is false, fetchEntity retries once with a fresh
         * request and passes the reason along as the retry's source; when done is true, the lock
         * is released.
         */
        private Pair<Boolean, String> applyEntity(ExpEntity expEntity, long preCost, long startTime, long realCost, long pastTime, boolean isRetry) {
            long oldVer = getCurrentVersion();
            long curTime = SystemClock.elapsedRealtime();
            // Older data is rejected only in the prod environment, and true is returned so no
            // retry follows; other environments accept a downgrade.
            if (expEntity.expVersion < getCurrentVersion() && NullSafeOps.safeStringEquals("prod", ConfigEnvHolder.envName.get())) {
                Logger.w(TAG, "entity.version < curVer()");
                return new Pair<Boolean, String>(true, "entity.version < curVer()");
            }
            Logger.i(TAG, "digest: " + expEntity.digest);
            // An empty digest stores nothing and leaves the version unchanged, yet still counts as
            // done.
            if (!TextUtils.isEmpty(expEntity.digest)) {
                ExpCommonDataStore sp = host.getExpCommonStore();
                String modifyProtocolProcess = expEntity.protocolVersion;
                // The usage records are cleared only when a protocol version is present and
                // differs from the stored one: records made under the old protocol are dropped.
                if (modifyProtocolProcess != null && !NullSafeOps.safeStringEquals(modifyProtocolProcess, sp.getString("newab_protocol_version", ""))) {
                    sp.putString("newab_protocol_version", modifyProtocolProcess);
                    host.getEntryStore().clearEntries();
                }
                // Missing maps become empty ones, so the capacity sum and the loop below also work
                // on a response that omits them.
                if (expEntity.keySwitches  == null) {
                    expEntity.keySwitches = new HashMap<>(0);
                }
                if (expEntity.paramSets  == null) {
                    expEntity.paramSets = new HashMap<>(0);
                }
                Set<String> changedKeys = new HashSet<>();
                try {
                    Map<String, String> updateItems = new HashMap<>(expEntity.keySwitches.size() + expEntity.paramSets.size());
                    Set<String> isDeleteKeys = new HashSet<>();
                    // update translateParam
                    Map<String, String> translateParam = new HashMap<>();
                    AbExpKvsModel expKvsModel = null;
                    // The digest config is loaded only when the response's tag asks for it.
                    // Otherwise any item that carries a value digest fails below and causes a
                    // retry.
                    if (needsDigestConfig(expEntity)) {
                        expKvsModel = loadDigestConfig();
                    }

                    for (Map.Entry<String, AbExpPairs.ExpItem> entry : expEntity.keySwitches.entrySet()) {
                        if (entry != null && !TextUtils.isEmpty(entry.getKey())) {
                            String key = entry.getKey();
                            AbExpPairs.ExpItem expItemEntry  =  entry.getValue();

                            // Deleted keys are only logged and passed as deletions; they never
                            // enter updateItems.
                            if (expItemEntry.delete) {
                                translateParam.put(key, expItemEntry.toString());
                                isDeleteKeys.add(key);
                            } else {
                                if (TextUtils.isEmpty(expItemEntry.valueDigest)) {
                                    translateParam.put(key, expItemEntry.toString());
                                    updateItems.put(key, GsonUtil2.toJson(AbExpPairs.ExpItemWrapper.wrap(expItemEntry)));
                                } else {
                                    // Each early return here comes before saveChangedKeys, so no
                                    // item of this response is stored, and false triggers the
                                    // single retry.
                                    if (expKvsModel == null) {
                                        Logger.w(TAG, "setResult expValueDigestConfigInfo is expValueDigestConfigInfo" + expKvsModel);
                                        return new Pair<>(false, "config info is null");
                                    }
                                    if (expItemEntry.encrypt != 1 && expKvsModel.kvs == null) {
                                        return new Pair<>(false, "digestInfoMap info is null");
                                    }
                                    if (expItemEntry.encrypt == 1 && expKvsModel.encryptedKvs == null) {
                                        return new Pair<>(false, "encryptedDigestInfoMap info is null");
                                    }
                                    // The digest config must belong to exactly the same version as
                                    // the response, or the values it maps to could be stale.
                                    if (expKvsModel.expVersion != expEntity.expVersion) {
                                        return new Pair<>(false, "configVersion not equal");
                                    }
                                    Map<String, String> digestInfo = null;
                                    // The encrypt flag set to 1 selects the encrypted map; any
                                    // other value selects the plain one.
                                    if (expItemEntry.encrypt == 1) {
                                        digestInfo = NullSafeOps.safeMapGet(expKvsModel.encryptedKvs, key);
                                    } else {
                                        digestInfo = NullSafeOps.safeMapGet(expKvsModel.kvs, key);
                                    }
                                    if (digestInfo == null) {
                                        Logger.w(TAG, "setResult digestInfo is null");
                                        return new Pair<>(false, "digestInfo is null");
                                    }
                                    // The item's value is replaced by the entry stored under its
                                    // digest in that key's map.
                                    expItemEntry.value = NullSafeOps.safeMapGet(digestInfo, expItemEntry.valueDigest);
                                    translateParam.put(key, expItemEntry.toString());
                                    updateItems.put(key, GsonUtil2.toJson(AbExpPairs.ExpItemWrapper.wrap(expItemEntry)));
                                }
                            }

                        } else {
                            Logger.w(TAG, "setResult entry is null");
                        }
                    }
                    saveChangedKeys(updateItems, isDeleteKeys, expEntity, changedKeys);
                    ConfigUtils.printUpdatedKeys(TAG, translateParam, String.valueOf(expEntity.expVersion));
                } catch (Exception exception) {
                    Logger.e(TAG, "save data exception:", exception);
                    return new Pair<>(true, "save data exception");
                }

                Logger.i(TAG, "Monica version upgrade to %s", expEntity.expVersion);
                // The version is saved first, so reportVersionUpgrade can read it back and check
                // that it was persisted.
                saveVersion(expEntity.expVersion);
                reportVersionUpgrade(expEntity.expVersion);
                ConfigInitializer.getInstance().putString("ab_exp_worker_data_uid", uid);
                ConfigInitializer.getInstance().putString("exp_ab_digest", expEntity.digest);
                host.getExpCommonStore().putBoolean(ConfigUtils.getExpUpdatedKey(), true);

                UpdateToDate.getInstance("exp").setUpdated(true);
                ChangedKeyManager.putChangedKeys(changedKeys);
                host.getDispatcher().publish(new GlobalChangeEvent(String.valueOf(expEntity.expVersion), 3));
                Logger.i(TAG, "exp ab Key size: %s", changedKeys.size());
                reportChangeStats(changedKeys.size(), oldVer,expEntity.expVersion, ConfigUtils.totalLength(changedKeys),true);
                // Changed keys are broadcast in size-limited chunks only when the store-based
                // notification is disabled.
                if (!ChangedKeyManager.isMmkvNotifyEnabled()) {
                    Logger.i(TAG, "[setResult] use broadcast to notify changed keys");
                    LimitSizeConsumer.dispatchInChunks(changedKeys, keys -> {
                        notifyKeysChanged(keys);
                    });
                }
                UpdateManager interVersionManager = AbExpWorker.this.configStore.get();
                interVersionManager.onAbExpUpdated();
                ConfigInitializer.getInstance().putBoolean("ab_exp_update_flag", false);
                ReportUpdate.reportSaveSuccess(false, preCost, pastTime, startTime, realCost, curTime, oldVer, expEntity.expVersion, expEntity.diffTag, this.source, isRetry);
                Logger.i(TAG, "[update success] update task uid: %s, current uid: %s", uid, getCurrentUid());
                return new Pair<>(true, "success");
            }
            return new Pair<>(true, "");
        }

        /**
         * While the cache is active, only the cached version is updated. Otherwise the persisted
         * version is read back; a mismatch switches reads to the cache, which starts at 0, and
         * reports a version error.
         */
        private void reportVersionUpgrade(long newVer) {
            if (cacheState.isChanged()) {
                cacheState.setValue(newVer);
                return;
            }

            long activeVer = getCurrentVersion();
            if (activeVer == newVer) {
                return;
            }
            cacheState.setChanged(true);
            cacheState.setValue(0L);
            ErrorReporter.reportVersionError("expVerError", String.valueOf(newVer), String.valueOf(activeVer));
        }

        /**
         * The retry sends the retry flag and a digest version of 0. Unlike the first request, it
         * is not stored in the task's reference.
         */
        private void requestEntity(long curVer, long preCost, long startTime, String from) {
            PendingRequest<ExpEntity> pendingRequest = CallManager.buildAbExpCall(uidSource, keys, curVer, true, 0, host);
            fetchEntity(pendingRequest, curVer, preCost, startTime, true, from);
        }

        /**
         * The start report includes the current freeze interval and whether the call goes through
         * the system fetcher.
         */
        private void fetchEntity(PendingRequest<ExpEntity> pendingRequest, long curVer, long preCost, long startTime, boolean isRetry, String from) {
            ReportUpdate.reportUpdateStart(false, source, preCost, isRetry, from, String.valueOf(freezeTracker.getCurFrozenTime()), pendingRequest instanceof SystemCallFetcher);
            pendingRequest.fetch(new PendingRequest.ResponseCallback<ExpEntity>() {
                @Override
                public void onSuccess(Response<ExpEntity> response) {
                    long endTime =  SystemClock.elapsedRealtime();
                    long realCost = endTime - startTime;
                    ExpEntity expEntity = response.body();
                    // A failed status or an empty body counts as an upgrade failure without the
                    // network-downgrade flag.
                    if (!response.isSuccessful() || expEntity == null) {
                        Logger.w(TAG, "Unexpected response, successful: %s, body: %s, is retry %s", response.isSuccessful(), response.errorBody(), isRetry);
                        markUpgradeFailed(false);
                        ReportUpdate.reportUpdateFail(false, source, response.errorBody(), "request_error", pendingRequest instanceof SystemCallFetcher);
                        releaseLock();
                        return;
                    }
                    ReportUpdate.reportUpdateSuccess(false, source, realCost, isRetry, pendingRequest instanceof SystemCallFetcher);
                    Logger.i(TAG, "is retry %s, Get Monica entity: version: %s", isRetry, expEntity.expVersion);
                    // Any usable response clears the freeze state, even if applying it later
                    // fails.
                    freezeTracker.reset();
                    Pair<Boolean, String> applyResult = applyEntity(expEntity, preCost, UpdateTask.this.startTime, realCost, startTime, isRetry);
                    // Lets a task make at most two requests: a retry always releases the lock, and
                    // a first attempt retries only when applyEntity returned false.
                    if (isRetry || UnboxGuard.unboxBoolean(applyResult.first)) {
                        releaseLock();
                    } else {
                        requestEntity(curVer, preCost, startTime, applyResult.second);
                    }
                }

                @Override
                public void onFailure(IOException error) {
                    // Request and response IO exceptions are passed to the freeze tracker as
                    // network downgrades.
                    boolean isNetworkDowngrading = error instanceof ResponseIOException || error instanceof RequestIOException;
                    Logger.e(TAG,
                            "Get NewAB failed. " + error.getMessage() + " isRetry: " + isRetry + ", isNetworkDowngrading: " +
                                    isNetworkDowngrading,
                            error);
                    markUpgradeFailed(isNetworkDowngrading);
                    releaseLock();
                    ReportUpdate.reportUpdateFail(false, source, error.getMessage(), "request_error", pendingRequest instanceof SystemCallFetcher);
                }
            });
        }

        /**
         * Removes this task from the controller as well as releasing the file lock.
         */
        private void releaseLock() {
            taskQueue.cancel(this);
            Logger.i(TAG, "release lock isSuccess: " + updateFlag.releaseLock());
        }

        private boolean needsDigestConfig(ExpEntity entity) {
            return entity.cfgTag;
        }

        /**
         * Returns null when the config is empty or cannot be parsed, which callers treat as "no
         * digest config".
         */
        private AbExpKvsModel loadDigestConfig() {
            String configDigestInfoStr = RemoteConfig.getInstance().getStringOrDefault("ab_center.exp_value_digest_config", "");
            if (TextUtils.isEmpty(configDigestInfoStr)) {
                Logger.w(TAG, "getExpValueByConfig configDigestInfoStr is empty");
                return null;
            }
            AbExpKvsModel expValueDigestConfigInfo = GsonUtil2.fromJsonClass(configDigestInfoStr, AbExpKvsModel.class);
            if (expValueDigestConfigInfo == null) {
                Logger.w(TAG, "getExpValueByConfig expValueDigestConfigInfo is null");
                return null;
            }
            return expValueDigestConfigInfo;
        }

        @Override
        public boolean canReplace(SingleTaskController.Task nextTask) {
            UpdateTask nextUpdateTask = (UpdateTask) nextTask;
            boolean cancelRequest = (nextUpdateTask == null || nextUpdateTask.immediate);
            if (cancelRequest) {
                Logger.i(TAG, "cancel pre delay NewABTask due to nextTask is immediate");
            } else if (nextUpdateTask.version != null && version != null && UnboxGuard.unboxLong(nextUpdateTask.version) > 0 && UnboxGuard.unboxLong(version) > 0 && UnboxGuard.unboxLong(nextUpdateTask.version) > UnboxGuard.unboxLong(version)) {
                cancelRequest = true;
                Logger.i(TAG, "cancel pre delay NewABTask due to nextTask has larger version %s, preVer: %s", nextUpdateTask.version, version);
            }

            if (cancelRequest) {
                // Clearing the reference makes run exit or its compareAndSet fail. Whatever was
                // stored is then cancelled: a scheduled future without interrupting it, or an
                // in-flight request.
                Object preRequest = getAndSet(null);
                if(preRequest instanceof ScheduledFuture) {
                    ((ScheduledFuture) preRequest).cancel(false);
                } else if(preRequest instanceof PendingRequest) {
                    ((PendingRequest) preRequest).cancel();
                }

                updateFlag.releaseLock();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void execute(SingleTaskController tc) {
            if (get() == UpdateTask.class) {
                Logger.i(TAG, "enqueue Monica task. sleepSec: %d", sleepSec);
                ScheduledFuture<?> newSchedule = ThreadPool.getInstance().scheduleTask
                        (ThreadBiz.BS, "RemoteConfig#AbExpWorkStart", this, sleepSec, TimeUnit.SECONDS);
                if (!compareAndSet(UpdateTask.class, newSchedule)) {
                    // The task was cancelled before the future could be stored.
                    newSchedule.cancel(false);
                }
            }
        }
    }

    /**
     * Tracks repeated failures of one version. The retry wait grows with the failure count, and
     * the tracker also decides whether calls should switch to the system call path.
     */
    private static class FreezeTracker {
        long frozenVersion;
        long lastFailTime;
        long curFrozenTime = 0;
        boolean useSystemCall = false;
        /**
         * Wait in seconds, indexed by the failure count and capped at the last entry: count 1
         * gives 5, count 2 gives 25, and count 5 or more gives 1250.
         */
        private static final int[] FROZEN_DELAYS_SEC = {1, 5, 25, 125, 625, 1250 };
        final AtomicInteger failCount = new AtomicInteger(0);

        /**
         * Only the version that failed can be frozen. It stays frozen while fewer than the indexed
         * number of seconds have passed since the last failure. While frozen, this method also
         * turns the system call on at the 5- and 1250-second stages, unless the last failure was a
         * network downgrade.
         */
        boolean isFrozen(long version) {
            if (version != frozenVersion) return false;
            int idx = Math.min(failCount.get(), FROZEN_DELAYS_SEC.length - 1);
            int frozenTime = FROZEN_DELAYS_SEC[idx];
            long validCheckTime = System.currentTimeMillis() - lastFailTime;
            boolean isFrozen = validCheckTime < frozenTime * 1000;
            if(isFrozen) {
                Logger.i(TAG, "isFrozen frozenTime: " + frozenTime);
                curFrozenTime = frozenTime;
                if(!useSystemCall &&(frozenTime == 5 || frozenTime == FROZEN_DELAYS_SEC[FROZEN_DELAYS_SEC.length - 1]) ) {
                    CallManager.setUseSystemCall(true);
                    Logger.i(TAG, "setAbExpUseSystemCall true");
                } else {
                    CallManager.setUseSystemCall(false);
                    Logger.i(TAG, "frozenTime is %s, setAbExpUseSystemCall false", frozenTime);
                }
            } else {
                Logger.i(TAG, "isFrozen false");
            }
            return isFrozen;
        }

        /**
         * Also switches the system call off, so a success returns calls to the normal path.
         */
        void reset() {
            frozenVersion = 0;
            lastFailTime = 0;
            curFrozenTime = 0;
            failCount.set(0);
            useSystemCall = false;
            CallManager.setUseSystemCall(false);
        }

        /**
         * Negative versions are ignored. A failure more than an hour after the previous one resets
         * everything and is itself not counted.
         */
        void markFailed(long version, boolean useSystemDns) {
            if (version < 0) {
                return;
            }

            useSystemCall = useSystemDns;
            long validCheckTime = System.currentTimeMillis() - lastFailTime;
            boolean resetFreezeTime = lastFailTime > 0 && validCheckTime > 60 * 60 * 1000;
            if (resetFreezeTime) {
                Logger.i(TAG, "Reset Monica FreezeVer up to half hour. " + toString());
                reset();
                return;
            }

            // A repeated version increments the count; a new version restarts at count 1. For
            // example, two quick failures of version 700 give count 2, so the next gateway signal
            // is frozen for 25 seconds.
            if (frozenVersion == version) {
                failCount.incrementAndGet();
            } else {
                frozenVersion = version;
                curFrozenTime = FROZEN_DELAYS_SEC[0];
                failCount.set(1);
                CallManager.setUseSystemCall(false);
            }

            lastFailTime = System.currentTimeMillis();
            Logger.d(TAG, "Freeze Monica version due to upgrade fail. " + toString());
        }

        /**
         * Returns the interval last set by isFrozen or markFailed, as reported when a fetch
         * starts.
         */
        public long getCurFrozenTime() {
            return curFrozenTime;
        }

        @Override
        public String toString() {
            return "FreezeVer{" +
                    "version=" + frozenVersion +
                    ", time=" + lastFailTime +
                    ", curFrozenTime=" + curFrozenTime +
                    ", count=" + failCount +
                    '}';
        }
    }

    /**
     * Gson maps the server response onto these fields by their short JSON names, and the enclosing
     * worker reads them directly.
     */
    public static class ExpEntity {
        @SerializedName("ks")
        private Map<String, AbExpPairs.ExpItem> keySwitches;
        @SerializedName("ps")
        private Map<String, Map<String, List<String>>> paramSets;
        @SerializedName("diff_tag")
        private boolean diffTag;
        @SerializedName("digest")
        private String digest;
        @SerializedName("p")
        private String protocolVersion;
        /**
         * Compared with the stored version, with the digest config's version, and saved on
         * success.
         */
        @SerializedName("exp_ver")
        private long expVersion;
        @SerializedName("cfg_tag")
        private boolean cfgTag;
    }
}
