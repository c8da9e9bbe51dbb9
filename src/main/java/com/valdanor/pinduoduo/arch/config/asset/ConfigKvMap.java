/*
 * Serves remote-config string values and mirrors each newly parsed config map into a key-value
 * store, with an in-memory cache in front and a local file copy as fallback. parseConfigMap swaps
 * in a new cache and saves the map under a cross-process file lock. The save records a status of
 * 0, 1 or -1, and clear2 later re-checks the store whenever that status is not 1. Reads go cache,
 * then store, then the local file once the store is flagged as erroring; the cache is dropped when
 * another process has changed the stored update time. cacheMap and backupCacheMap are replaced
 * whole under the cacheReady monitor and read through getCache and getBackupCache.
 */
package com.valdanor.pinduoduo.arch.config.asset;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.abtest.pure.PureAbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.facade.ConfigApi;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.f.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.local.LocalConfigStore;
import com.valdanor.pinduoduo.arch.config.model.FullValue;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.config.security.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigKvMap implements ConfigApi {
    private static final String TAG = "PinRC.ConfigKvMap";
    /**
     * Key in ConfigInitializer for the save status: saveToKv writes "0" when it starts and "1"
     * when the store's key count matches the map, and setSaveFailed writes "-1"; clear2 reads a
     * missing value as "1".
     */
    private static final String SAVE_CONFIG_STATUS = "save_config_status";
    private static final String START_INIT_CONFIG_BY_BYTES = "start_init_config_map_by_bytes";
    private static final String START_PARSE_JSON = "start_parse_json";

    /**
     * Replaced whole in loadFileData, parseConfigMap and clear2; otherwise only filled on store
     * reads and emptied by clearCache, so always read it through getCache.
     */
    private ConcurrentHashMap<String, FullValue> cacheMap = new ConcurrentHashMap<>();
    /**
     * Values parsed by load, each flagged as backup; getString consults it only when the store is
     * not enabled.
     */
    private ConcurrentHashMap<String, FullValue> backupCacheMap = new ConcurrentHashMap<>();
    private final ConfigStore kvStore;
    private boolean dataLoaded;
    /**
     * Last update time this instance saw in ConfigInitializer; getFullValue compares it with the
     * stored one to detect a write by another process. Seeding it here means the first read clears
     * nothing unless the time changed after construction.
     */
    private String lastUpdateConfigTime;
    private final Object cacheLock = new Object();
    /**
     * Set by setForceUpdate; when true, a cold-start check in saveToKv skips its write and reports
     * instead.
     */
    private final AtomicBoolean coldStartUpdated = new AtomicBoolean(false);
    /**
     * Used both as a flag and as the monitor for loadFileData: true means a file load has been
     * attempted, found data or not, and it stays true until setSaveFailed or clearCache resets it.
     */
    private final AtomicBoolean dataLoadLock = new AtomicBoolean(false);
    /**
     * Set when a save leaves the store with a different key count than the map; cleared by a later
     * matching save or by a config_check broadcast.
     */
    private boolean saveFailed = false;
    /**
     * Keeps registerCheckListener from registering more than one receiver per instance.
     */
    private boolean checkReceiverRegistered = false;
    /**
     * Set after parseConfigMap saves in this process, so the next getFullValue does not take the
     * changed update time for another process's write; that call resets it.
     */
    private boolean isCurrentProcessUpdate = false;
    private boolean saving = false;
    /**
     * False while a map is being swapped; it is also the monitor every swap holds, so a reader
     * that sees false blocks until the swapping thread leaves the monitor.
     */
    private final AtomicBoolean cacheReady = new AtomicBoolean(true);
    private final Object statusLock = new Object();
    /**
     * Once true it stays true; while false, isMmkvEnabled asks ConfigManager again on each call.
     */
    private boolean mmkvEnabled;
    /**
     * Cross-process lock taken by normal saves in saveToKv and by the clear2 check before they
     * touch the store.
     */
    private final FileLockHelper fileLock;
    /**
     * Lets the startup-cost log for JSON parsing fire only for the first value parsed from the
     * store.
     */
    private final AtomicBoolean firstParseDone = new AtomicBoolean(false);

    public ConfigKvMap() {
        // Every read and write in this class goes to this store; the same name keys its
        // MMKVFileErrorHelper error record.
        kvStore = RemoteConfig.getProvider().getConfigStore("mango-config-kv", true).get();
        lastUpdateConfigTime = ConfigInitializer.getInstance().get("updateConfigTime", "");
        mmkvEnabled = ConfigManager.getInstance().isEnabled();
        fileLock = new FileLockHelper("save_config_to_mmkv");
    }

    /**
     * Removes store keys that the map lacks and rewrites only entries whose JSON differs from the
     * stored string. Success is then judged by comparing the store's key count with the map size.
     * Synchronized, so overlapping saves in one process run one after another. With
     * isColdStartCheck the caller already holds the file lock, so this method neither takes nor
     * releases it.
     */
    private synchronized void saveToKv(Map<String, FullValue> configMap, boolean isColdStartCheck) {
        // An empty or null map wipes the store and returns without taking the lock or changing the
        // save status.
        if (configMap == null || NullSafeOps.safeMapSize(configMap) <= 0) {
            kvStore.reset();
            return;
        }

        // A cold-start check is skipped once setForceUpdate(true) has marked an update done; it is
        // reported with is_multi_process false.
        if (coldStartUpdated.get() && isColdStartCheck) {
            Logger.i(TAG, "saveToKv cold start has update success");
            reportColdStartNoCheck(false);
            return;
        }
        synchronized (statusLock) {
            saving = true;
        }

        // A normal save takes the cross-process lock here, and both outcomes below release it.
        if (!isColdStartCheck) {
            fileLock.createProcessLock();
        }

        // Marks a save in progress; if it never reaches the size check the status stays 0, and
        // clear2 treats any status other than 1 as needing a check.
        ConfigInitializer.getInstance().put(SAVE_CONFIG_STATUS, "0");
        String[] keys = kvStore.getAllKeys();
        // Keys absent from the new map are deleted first, so after the writes the store should
        // hold exactly the map's keys.
        if (keys != null) {
            for (String key : keys) {
                if (key != null && !configMap.containsKey(key)) {
                    kvStore.remove(key);
                    Logger.d(TAG, "remove key: " + key);
                }
            }
        }

        Set<String> errorCodeSet = new HashSet<>();
        int writeKvNum = 0;
        for (Map.Entry<String, FullValue> entry : configMap.entrySet()) {
            if (entry == null) {
                continue;
            }

            String key = entry.getKey();
            FullValue value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }

            final String jsonify = GsonUtil2.toJson(value);
            // Unchanged entries are skipped, so writeKvNum counts only attempted writes, failed
            // ones included; with 300 entries of which 5 changed it ends at 5.
            if (ObjectUtils.equals(jsonify, kvStore.getString(key, null))) {
                continue;
            }

            // Nonzero codes are gathered as distinct strings and sent in a single report.
            int code = writeKv(key, jsonify);
            if (code != 0) {
                errorCodeSet.add(String.valueOf(code));
            }
            writeKvNum++;
        }

        MMKVWriteReadRecord.getConfigKvInstance().reportWriteErrorCode(errorCodeSet);
        MMKVWriteReadRecord.getConfigKvInstance().reportWrite();

        String[] mmkvKeys = kvStore.getAllKeys();
        int mmkvSize = mmkvKeys == null ? 0 : mmkvKeys.length;
        int configMapSize = NullSafeOps.safeMapSize(configMap);
        reportSaveCmt(configMapSize, mmkvSize, writeKvNum, isColdStartCheck);
        Logger.i(TAG, "saveToKv mmkv writeKvNum: " + writeKvNum + " configSize: " + configMapSize + " mmkv size: " + mmkvSize);
        // Success rests on key count alone, not on the write error codes gathered above.
        if (configMapSize == mmkvSize) {
            Logger.i(TAG, "saveToKv mmkv success");
            ConfigInitializer.getInstance().put(SAVE_CONFIG_STATUS, "1");
            MMKVFileErrorHelper.getInstance().removeErrorInfo("mango-config-kv");
            // The recovery report and success broadcast fire only after an earlier failed save or
            // for a cold-start check.
            if (saveFailed || isColdStartCheck) {
                Logger.i(TAG, "saveToKv mmkv success, isColdStartCheck: " + isColdStartCheck);
                reportSaveFailed(isColdStartCheck);
                sendSuccessBroadcast();
            }
            saveFailed = false;
            if (!isColdStartCheck) {
                Logger.i(TAG, "saveToKv mmkv release lock isSuccess: " + fileLock.releaseLock());
            }
        } else {
            // Error code 0 flags the store as erroring, so later reads in this process fall back
            // to the local file until a successful save removes the flag.
            MMKVFileErrorHelper.getInstance().updateErrorInfo("mango-config-kv", 0);
            reportSaveFailedCmt(configMapSize, mmkvSize, writeKvNum, isColdStartCheck);
            setSaveFailed(isColdStartCheck);
        }
    }

    /**
     * Resets dataLoadLock so the next fallback read reloads the local file and listens for a
     * success broadcast. It then releases the lock a normal save holds and records status -1.
     */
    private void setSaveFailed(boolean isColdStartCheck) {
        synchronized (dataLoadLock) {
            dataLoadLock.set(false);
        }
        registerCheckListener();
        saveFailed = true;
        if (!isColdStartCheck) {
            Logger.i(TAG, "setSaveFailed mmkv release lock isSuccess: " + fileLock.releaseLock());
        }
        ConfigInitializer.getInstance().put(SAVE_CONFIG_STATUS, "-1");
    }

    /**
     * Returns 0 on success; otherwise flags the store with error code 4 and returns the code from
     * the second attempt.
     */
    private int writeKv(String key, String value) {
        int errorCode = writeMmkv(key, value, false);
        if (errorCode == 0) {
            return 0;
        }
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango-config-kv", 4);
        return errorCode;
    }

    /**
     * kvStore.getValue is the write call here: the box flag reports success and its level the
     * error code. A failure retries once with isRetry true, so each key gets at most two attempts,
     * both recorded.
     */
    private int writeMmkv(String key, String value, boolean isRetry) {
        ValueBox box = kvStore.getValue(key, value);
        MMKVWriteReadRecord.getConfigKvInstance().updateWriteRecord(box, isRetry);
        if (box.isFlag()) {
            return 0;
        }

        Logger.i(TAG, "writeMMKV key: %s is not success, code: %s, isRetry: %s", key, box.getLevel(), isRetry);
        if (!isRetry) {
            return writeMmkv(key, value, true);
        } else {
            return box.getLevel();
        }
    }

    private void sendSuccessBroadcast() {
        // Action is the package name plus .config_check, delivered only to this package;
        // registerCheckListener listens for the same action.
        final String broadcastAction = PddActivityThread.currentPackageName() + ".config_check";
        Logger.i(TAG, "sendSuccessBroadCast");
        BroadcastUtils.sendBroadcast(new Intent().setAction(broadcastAction).
                setPackage(PddActivityThread.currentPackageName()).putExtra("check_mmkv_success", true));
    }

    /**
     * The receiver clears saveFailed only when the extra is true and never sets it.
     */
    private void registerCheckListener() {
        if (checkReceiverRegistered) {
            return;
        }
        checkReceiverRegistered = true;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(NullSafeOps.safeGetPackageName(Foundation.getInstance().getApplication()) + ".config_check");
        BroadcastUtils.registerReceiver2(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);
                Logger.i(TAG, "registerCheckListener isSuccess: " + isSuccess);
                if (isSuccess) {
                    saveFailed = false;
                }
            }
        }, filter);
    }

    /**
     * Called only after a successful save that followed a failure or ran as a cold-start check.
     */
    private void reportSaveFailed(boolean isColdStartCheck) {
        Map<String, String> strMap = new HashMap<>();
        NullSafeOps.safeMapPut(strMap, "is_retry", "false");
        NullSafeOps.safeMapPut(strMap, "is_cold_start_check", "" + isColdStartCheck);
        Logger.i(TAG, "saveFailedReport strMap: " + strMap);
        ErrorReporter.report(FailureType.ConfigMMKVError.code, "fail update success", "", strMap);
    }

    /**
     * Carries the same counts as reportSaveCmt plus a zero-padded write count tag, sent to both
     * report ids.
     */
    private void reportSaveFailedCmt(long configMapSize, long mmkvSize, long writeSize, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(longMap, "update_config_size", configMapSize);
        NullSafeOps.safeMapPut(longMap, "mmkv_size", mmkvSize);
        NullSafeOps.safeMapPut(longMap, "write_size", writeSize);

        Map<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap, "is_retry", "false");
        NullSafeOps.safeMapPut(tagMap, "is_cold_start_check", "" + isColdStartCheck);
        String cmtWriteSize;
        // Pads the write count to four digits: 7 gives 0007, 42 gives 0042, 512 gives 0512, and
        // 1234 or more is used as is.
        if (writeSize < 10) {
            cmtWriteSize = "000" + writeSize;
        } else if (writeSize < 100) {
            cmtWriteSize = "00" + writeSize;
        } else if (writeSize < 1000) {
            cmtWriteSize = "0" + writeSize;
        } else {
            cmtWriteSize = "" + writeSize;
        }
        NullSafeOps.safeMapPut(tagMap, "tag_write_size", cmtWriteSize);
        NullSafeOps.safeMapPut(tagMap, "type", "save_failed_config_report");
        Logger.i(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReport(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReport(91576L, tagMap, null, longMap);
    }

    /**
     * Sent after every non-empty save that was not skipped, before success is judged.
     */
    private void reportSaveCmt(long configMapSize, long mmkvSize, long writeSize, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeMapPut(longMap, "update_config_size", configMapSize);
        NullSafeOps.safeMapPut(longMap, "mmkv_size", mmkvSize);
        NullSafeOps.safeMapPut(longMap, "write_size", writeSize);

        Map<String, String> tagMap = new HashMap<>();
        NullSafeOps.safeMapPut(tagMap, "is_retry", "false");
        NullSafeOps.safeMapPut(tagMap, "is_cold_start_check", "" + isColdStartCheck);
        NullSafeOps.safeMapPut(tagMap, "type", "save_config_report");
        Logger.i(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReport(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReport(91576L, tagMap, null, longMap);
    }

    /**
     * isMultiProcess is true when clear2 could not get the file lock, and false when saveToKv
     * skipped a cold start already updated.
     */
    private void reportColdStartNoCheck(boolean isMultiProcess) {
        Map<String, String> strMap = new HashMap<>();
        NullSafeOps.safeMapPut(strMap, "is_multi_process", "" + isMultiProcess);
        Logger.i(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);
        ErrorReporter.report(FailureType.ColdStartNoCheckError.code, "cold start check no save", "", strMap);
    }

    private boolean isMmkvEnabled() {
        if (mmkvEnabled) {
            return true;
        }

        mmkvEnabled = ConfigManager.getInstance().isEnabled();
        return mmkvEnabled;
    }

    /**
     * Loads the local file copy into cacheMap, double-checking dataLoadLock so concurrent callers
     * parse only once. Empty data or an empty parse result also sets the flag, so a failed load is
     * not retried until something resets it; only dataLoaded tells whether a map was installed.
     * isMMKVError is used only in the load report.
     */
    private void loadFileData(boolean isMMKVError) {
        if (dataLoadLock.get()) {
            return;
        }

        synchronized (dataLoadLock) {
            if (dataLoadLock.get()) {
                return;
            }

            Logger.i(TAG, "loadFileData start load data");
            long loadTimeWall = System.currentTimeMillis();
            long loadTimeCpu = SystemClock.currentThreadTimeMillis();
            byte[] data = LocalConfigStore.getInstance().loadData(true);
            if (data == null || data.length <= 0) {
                setDataLoaded(false);
                dataLoadLock.set(true);
                MMKVWriteReadRecord.getConfigKvInstance().reportLoadData(false,
                        "local config no data", isMMKVError, true, loadTimeWall, loadTimeCpu);
                return;
            }

            Map<String, FullValue> configMap = ConfigUtils.parseConfigMap(data);
            if (configMap.isEmpty()) {
                setDataLoaded(false);
                dataLoadLock.set(true);
                MMKVWriteReadRecord.getConfigKvInstance().reportLoadData(false,
                        "parse local config empty", isMMKVError, false, loadTimeWall, loadTimeCpu);
                return;
            }

            MMKVWriteReadRecord.getConfigKvInstance().reportLoadData(true,
                    "", isMMKVError, false, loadTimeWall, loadTimeCpu);
            // Swapped under the cacheReady monitor so getCache callers that see false wait for the
            // new map.
            synchronized (cacheReady) {
                cacheReady.set(false);
                cacheMap = new ConcurrentHashMap<>(configMap);
                cacheReady.set(true);
            }

            Logger.i(TAG, "loadFileData cache size: " + cacheMap.size());
            setDataLoaded(true);
            dataLoadLock.set(true);
        }
        Logger.i(TAG, "loadFileData end load data");
    }

    private void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    private FullValue getFullValue(String key) {
        // Read before cacheLock is taken; the comparison below decides whether the cached values
        // still match the current stored update.
        final String updateConfigTime = ConfigInitializer.getInstance().get("updateConfigTime", "");
        synchronized (cacheLock) {
            // config was updated by another process, so the cache is stale
            if (!isCurrentProcessUpdate && !TextUtils.equals(updateConfigTime, lastUpdateConfigTime)) {
                Logger.i(TAG, "getFullValue clear cache, isCurrentProcessUpdate: %s, updateConfigTime: %s, lastUpdateConfigTime: %s",
                        isCurrentProcessUpdate, updateConfigTime, lastUpdateConfigTime);
                // Clearing also resets dataLoadLock, so an erroring store reloads the local file
                // on the next miss.
                clearCache();
            } else {
                // The flag is consumed by the first read after a local save whether or not the
                // times differ; lastUpdateConfigTime then catches up, so later reads compare
                // against the new time.
                isCurrentProcessUpdate = false;
            }
            lastUpdateConfigTime = updateConfigTime;
        }
        // A miss falls through to the store, which caches what it parses.
        final FullValue value = NullSafeOps.safeConcurrentMapGet(getCache(), key);
        if (value == null) {
            return getFullValueFromMmkv(key, true);
        }
        return value;
    }

    private boolean isMmkvError() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo("mango-config-kv");
    }

    private void clearCache() {
        getCache().clear();
        resetDataLoadFlag();
    }

    private void resetDataLoadFlag() {
        synchronized (dataLoadLock) {
            dataLoadLock.set(false);
        }
    }

    // waits while the cache is being replaced
    private ConcurrentHashMap<String, FullValue> getCache() {
        if (cacheReady.get()) {
            return cacheMap;
        }
        // Blocks only while another thread holds the monitor; after that it returns whatever map
        // is current.
        synchronized (cacheReady) {
            return cacheMap;
        }
    }

    private ConcurrentHashMap<String, FullValue> getBackupCache() {
        if (cacheReady.get()) {
            return backupCacheMap;
        }
        synchronized (cacheReady) {
            return backupCacheMap;
        }
    }

    /**
     * Reads one key from the store unless the store is flagged as erroring; a failed read sets the
     * flag (code 4) and switches to the local file. In file mode the result is whatever cacheMap
     * holds after loadFileData, which returns at once if already loaded. Otherwise the JSON is
     * parsed and put into cacheMap only when isLoadData is true. Empty JSON or a parse error
     * yields null.
     */
    private FullValue getFullValueFromMmkv(String key, boolean isLoadData) {
        boolean isMMKVError = isMmkvError();
        boolean readFailed = false;
        String jsonValue = null;
        if (!isMMKVError) {
            ValueBox box = kvStore.getValueOrNull(key, null);
            if (!box.isFlag()) {
                Logger.e(TAG, "getFullValueFromMMKV failed key: " + key + " code: " + box.getLevel());
                MMKVFileErrorHelper.getInstance().updateErrorInfo("mango-config-kv", 4);
                isMMKVError = true;
                readFailed = true;
            } else {
                MMKVWriteReadRecord.getConfigKvInstance().updateReadRecord(true, false, false);
            }
            jsonValue = (String) box.getPayload();
        }

        if (isMMKVError) {
            synchronized (dataLoadLock) {
                // Records the failed read with the load state as it was before loadFileData may
                // change it.
                MMKVWriteReadRecord.getConfigKvInstance().updateReadRecord(false, dataLoadLock.get(), dataLoaded);
            }
            // readFailed is true only when this call saw the failure, not when the store was
            // already flagged.
            loadFileData(readFailed);
            final FullValue value = NullSafeOps.safeConcurrentMapGet(getCache(), key);
            Logger.i(TAG, "getFullValueFromMMKV, isMMKVError, key: %s, value: %s", key, value);
            return value;
        }

        try {
            if (TextUtils.isEmpty(jsonValue)) {
                return null;
            }
            long beginTime = SystemClock.elapsedRealtime();
            final FullValue fullValue = GsonUtil2.fromJsonClass(jsonValue, FullValue.class);
            // Logged once per instance, tagged with the first key parsed.
            if (!firstParseDone.get()) {
                StartupCostUtil.logStartupCost("parse_first_config_json_" + key, beginTime);
                firstParseDone.set(true);
            }
            if (fullValue != null && isLoadData) {
                getCache().put(key, fullValue);
            }
            return fullValue;
        } catch (Throwable e) {
            Logger.e(TAG, "getFullValueFromMMKV fail. key: " + key + " : " + jsonValue);
            return null;
        }
    }

    /**
     * Snapshot of the current value of every key in the store, read back through RemoteConfig;
     * parseConfigMap uses it as the old side of the change diff.
     */
    private Map<String, String> getLocalValues() {
        Map<String, String> result = new HashMap<>();
        final String[] keys = kvStore.getAllKeys();
        if (keys == null) {
            return result;
        }

        for (String key : keys) {
            final String value = RemoteConfig.getInstance().getStringOrDefault(key, null);
            NullSafeOps.safeMapPut(result, key, value);
        }
        return result;
    }

    @Override
    public void load(final byte[] data, final ConfigCallback configCallback) {
        StartupCostUtil.logStartupCost(START_INIT_CONFIG_BY_BYTES, -1L);
        synchronized (cacheReady) {
            Logger.i(TAG, " init start");
            cacheReady.set(false);
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "initCache", new Runnable() {
                @Override
                public void run() {
                    synchronized (cacheReady) {
                        long startTime = SystemClock.elapsedRealtime();
                        StartupCostUtil.logStartupCost(START_PARSE_JSON, -1L);
                        ConcurrentHashMap<String, FullValue> backupMap = ConfigUtils.parseConcurrentConfigMap(data);
                        for (Map.Entry<String, FullValue> entry : backupMap.entrySet()) {
                            // Each parsed value is flagged as backup before the map is published.
                            entry.getValue().setBackup(true);
                        }
                        StartupCostUtil.logStartupCost("finish_parse_json", startTime);
                        configCallback.onComplete();
                        backupCacheMap = backupMap;
                        cacheReady.set(true);
                    }
                }
            });
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        try {
            final String appId = ConfigManager.getInstance().getAppId();
            if (isMmkvEnabled()) {
                final FullValue fv = getFullValue(key);
                if (fv == null) {
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, appId);
                    return defaultValue;
                } else {
                    final String value = fv.resolveValue();
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, fv, defaultValue, appId);
                    return value;
                }
            }

            String backupCvv = ConfigManager.getInstance().getDeviceId();
            String curCvv = ConfigManager.getInstance().getSessionId();
            Logger.i(TAG, "config not updated, key: %s, backupCvv: %s, curCvv: %s", key, backupCvv, curCvv);

            // No device id: only the store is read, and only a version-matched value counts.
            if (TextUtils.isEmpty(backupCvv)) {
                FullValue value = getFullValueFromMmkv(key, false);
                if (value != null && value.isVersionMatched()) {
                    String fValue = value.resolveValue();
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, value, defaultValue, appId);
                    return fValue;
                }
                ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, appId);
                return defaultValue;
            }

            // No session id: only the backup map is read, with no version check.
            if (TextUtils.isEmpty(curCvv)) {
                final FullValue value = NullSafeOps.safeConcurrentMapGet(getBackupCache(), key);
                if (value == null) {
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, appId);
                    return defaultValue;
                } else {
                    final String fValue = value.resolveValue();
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, value, defaultValue, appId);
                    return fValue;
                }
            }

            // Plain string comparison, not numeric: "9".compareTo("10") is positive because '9' is
            // above '1', so the backup map is tried before the store, and either value needs a
            // version match here.
            if (backupCvv.compareTo(curCvv) > 0) {
                FullValue value = NullSafeOps.safeConcurrentMapGet(getBackupCache(), key);
                if (value == null) {
                    value = getFullValueFromMmkv(key, false);
                }
                if (value != null && value.isVersionMatched()) {
                    final String fValue = value.resolveValue();
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, value, defaultValue, appId);
                    return fValue;
                }
                ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, appId);
                return defaultValue;
            } else {
                // Otherwise the store wins when its value matches the version, and the backup map
                // is the fallback with no version check.
                FullValue value = getFullValueFromMmkv(key, false);
                if (value != null && value.isVersionMatched()) {
                    final String fValue = value.resolveValue();
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, value, defaultValue, appId);
                    return fValue;
                }
                value = NullSafeOps.safeConcurrentMapGet(getBackupCache(), key);
                if (value == null) {
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, appId);
                    return defaultValue;
                } else {
                    final String fValue = value.resolveValue();
                    ConfigGetReporter.getDefaultReporter().reportGetConfig(key, value, defaultValue, appId);
                    return fValue;
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "read config error. " + NullSafeOps.safeThrowableMessage(e));
            ConfigGetReporter.getDefaultReporter().reportGetConfig(key, null, defaultValue, null);
            return defaultValue;
        }
    }

    @Override
    public Map<String, String> parseConfigMap(byte[] data) {
        final Map<String, String> oldConfigMap = getLocalValues();
        final Map<String, FullValue> newConfigMap = ConfigUtils.parseConfigMap(data);
        synchronized (cacheReady) {
            cacheReady.set(false);
            cacheMap = new ConcurrentHashMap<>(newConfigMap);
            cacheReady.set(true);
        }
        saveToKv(newConfigMap, false);
        isCurrentProcessUpdate = true;
        return ConfigUtils.calculateChangedConfig(oldConfigMap, newConfigMap);
    }

    @Override
    public void clear2() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Does not wait: if the lock is held elsewhere, the check is skipped and reported
                // as multi-process.
                fileLock.createProcessLockNotWait();
                if (!fileLock.isLocked()) {
                    Logger.i(TAG, "fileLock is not valid");
                    reportColdStartNoCheck(true);
                    return;
                }

                // A missing status defaults to 1, so a device with no recorded save is not
                // checked.
                String saveStatus = ConfigInitializer.getInstance().get(SAVE_CONFIG_STATUS, "1");
                if (NullSafeOps.safeStringEquals("1", saveStatus)) {
                    Logger.w(TAG, "checkMMKVConfigCompleteness has success");
                    fileLock.releaseLock();
                    return;
                }

                Map<String, FullValue> localDataMap;
                byte[] data = LocalConfigStore.getInstance().loadData(true);
                localDataMap = ConfigUtils.parseConfigMap(data);
                // cacheMap is replaced with the file data even when that data is empty.
                synchronized (cacheReady) {
                    cacheReady.set(false);
                    cacheMap = new ConcurrentHashMap<>(localDataMap);
                    cacheReady.set(true);
                }
                if (localDataMap != null && !localDataMap.isEmpty()) {
                    int size = NullSafeOps.safeMapSize(localDataMap);
                    String[] keys = kvStore.getAllKeys();
                    Logger.i(TAG, "checkMMKVConfigCompleteness localDataMap length: " + size);
                    if (keys != null) {
                        Logger.i(TAG, "checkMMKVConfigCompleteness  kv length: " + keys.length);
                    }
                    // Only a key shortage triggers the re-save: 300 local entries against 280
                    // store keys re-saves, while 300 against 300 does not, even if values differ.
                    if (keys == null || keys.length < size) {
                        // MMKV holds fewer keys than the local data
                        saveToKv(localDataMap, true);
                    }
                }
                fileLock.releaseLock();
            }
        };
        // With the A/B key present the check runs after 500 ms as a delayed task; otherwise it is
        // queued as a compute task right away.
        if (PureAbTest.hasKey("config_enable_delay_check_mmkv")) {
            Logger.i(TAG, "enable delay check config mmkv completeness");
            ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", task, 500L);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", task);
        }
    }

    @Override
    public void setForceUpdate(final boolean force) {
        // true makes later cold-start checks in saveToKv skip their write.
        coldStartUpdated.set(force);
    }
}
