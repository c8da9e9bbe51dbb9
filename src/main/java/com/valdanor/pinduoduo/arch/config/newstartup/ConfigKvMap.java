/*
 * Serves remote config values to the app from three sources and keeps them in step: an in-memory
 * cache, a key-value store named by MMKV_CONFIG_KV, and a local config file. Bytes given to init
 * are parsed on an IO thread into a backup map and, in processes allowed to save, written to the
 * store, while replace swaps in a fresh config and rewrites the store. get picks among the backup
 * map, the cache and the store by comparing the backup and current config versions. A write counts
 * as good only when the store's key count matches the config size, and a cross-process status
 * flag, a file lock and a package-scoped broadcast let a cold-start check redo an unfinished save.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportGetValue;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.provider.IConfigProvider;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.util.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigKvMap implements IConfigProvider {
    private static final String TAG = "Apollo.ConfigKvMap";
    private static final String MMKV_CONFIG_KV = "mango-config-kv";
    private static final String SAVE_STATUS_START = "0";
    private static final String SAVE_STATUS_SUCCESS = "1";
    private static final String SAVE_STATUS_FAILED = "-1";
    /**
     * Per-key cache filled lazily from the store or in bulk from the local file; it is replaced as
     * a whole, never patched, by init of file data, replace and the cold-start check, always under
     * the mHasInitCache monitor.
     */
    private ConcurrentHashMap<String, FullValue> cacheNew = new ConcurrentHashMap<>();
    /**
     * Map parsed from the bytes given to init, with every entry flagged as backup; get consults it
     * until the remote update is known.
     */
    private ConcurrentHashMap<String, FullValue> backupCache = new ConcurrentHashMap<>();
    private final MyMMKV kvInstance = (MyMMKV) ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore(MMKV_CONFIG_KV, true)).get();
    /**
     * Readers reach the store through this supplier via getKv, which can block on latch until the
     * first async save ends.
     */
    private Supplier<MyMMKV> kvNew = () -> kvInstance;
    /**
     * Last seen value of the shared "updateConfigTime" entry; getNewFromKvMap compares it with the
     * current entry to notice that another process has written new config.
     */
    private String lastUpdateConfigTime;
    private final Object updateConfigTimeObj;
    private AtomicBoolean hasUpdateSuccess;
    /**
     * True once loadFileData has run, whatever its outcome; also used as the monitor that guards
     * the file load and its resetting.
     */
    private final AtomicBoolean hasLoad;
    private boolean hasFailed;
    private boolean hasRegistered;
    /**
     * Set by replace so the next cache read in this process does not discard the cache it just
     * built; that read resets it.
     */
    private boolean isCurrentProcessUpdate;
    private boolean isLoadSuccess;
    private boolean mIsSavedConfig;
    private final AtomicBoolean mHasInitCache;
    private final AtomicBoolean mHasInitKv;
    /**
     * Counted down only after the first async save in asyncNewSaveToKv, releasing readers waiting
     * in getKv.
     */
    private final CountDownLatch latch;
    private final Object mSaveConfigLock;
    private boolean hasUpdateFromRemote;
    private FileLockHelper fileLockHelper;
    private AtomicBoolean getFirstKv;

    public ConfigKvMap() {
        this.lastUpdateConfigTime = ConfigInitializer.getInstance().get("updateConfigTime", "");
        this.updateConfigTimeObj = new Object();
        this.hasUpdateSuccess = new AtomicBoolean(false);
        this.hasLoad = new AtomicBoolean(false);
        this.hasFailed = false;
        this.hasRegistered = false;
        this.isCurrentProcessUpdate = false;
        this.mIsSavedConfig = false;
        // Both init flags start true so reads before any init return the current fields straight
        // away instead of taking the monitor.
        this.mHasInitCache = new AtomicBoolean(true);
        this.mHasInitKv = new AtomicBoolean(true);
        this.latch = new CountDownLatch(1);
        this.mSaveConfigLock = new Object();
        // Looked up once here and again on later reads until it becomes true; see
        // getHasUpdateFromRemote.
        this.hasUpdateFromRemote = ConfigManager.get().hasInitBackup();
        this.fileLockHelper = new FileLockHelper("save_config_to_mmkv");
        this.getFirstKv = new AtomicBoolean(false);
    }

    @Override
    public void init(byte[] data, boolean isPartBackup, OnConfigInitListener listener) {
        Util.printStartupCost("start_init_config_map_by_bytes", -1L);
        synchronized (mHasInitCache) {
            Logger.info(TAG, " init start");
            mHasInitCache.set(false);
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "initCache", new Runnable() {
                @Override
                public void run() {
                    synchronized (mHasInitCache) {
                        long startTime = SystemClock.elapsedRealtime();
                        Util.printStartupCost("start_parse_json", -1L);
                        ConcurrentHashMap<String, FullValue> initMap = MUtils.toConcurrentMap(data);
                        for (Map.Entry<String, FullValue> entry : initMap.entrySet()) {
                            // Marks every parsed entry as backup before it is saved or exposed, so
                            // values from this path can be told apart from later remote data.
                            entry.getValue().setBackup(true);
                        }
                        Util.printStartupCost("finish_parse_json", startTime);
                        Logger.info(TAG, "init isPartBackup: " + isPartBackup);
                        // A partial backup is not written to the store, since saveToKv would
                        // delete every stored key it lacks; the listener is told right away
                        // instead.
                        if (!isPartBackup) {
                            asyncNewSaveToKv(initMap, listener);
                        } else {
                            listener.onInit();
                        }
                        // The backup map is published only after the save has been queued, and the
                        // flag is raised last so lock-free readers in getBackupCache only take the
                        // new map once it is complete.
                        backupCache = initMap;
                        mHasInitCache.set(true);
                    }
                }
            });
        }
    }

    /**
     * Writes an initial config to the store on an IO thread, then notifies the listener on a
     * posted task. Processes that may not save locally, per ableToSaveLocal, only get the listener
     * call.
     */
    private void asyncNewSaveToKv(Map<String, FullValue> initMap, OnConfigInitListener listener) {
        if (!ableToSaveLocal()) {
            listener.onInit();
            return;
        }
        synchronized (mHasInitKv) {
            mHasInitKv.set(false);
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "asyncSaveToKv", new Runnable() {
                @Override
                public void run() {
                    synchronized (mHasInitKv) {
                        long time = SystemClock.elapsedRealtime();
                        // Marks an update as done before writing, so a cold-start check that
                        // reaches saveToKv later will see it and skip its own write.
                        hasUpdateSuccess.compareAndSet(false, true);
                        saveToKv(initMap, false, false);
                        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "asyncNewSaveToKv", new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onInit();
                                }
                            }
                        });
                        Util.printStartupCost("save_to_mmkv", time);
                        // The latch is released and the flag raised only after the write, so getKv
                        // callers never see a half-written store.
                        kvNew = () -> kvInstance;
                        latch.countDown();
                        mHasInitKv.set(true);
                    }
                }
            });
        }

    }

    /**
     * Makes the store hold exactly pendingData and records the outcome for other processes.
     * Synchronized, so init, replace and the cold-start check never write at once. A null or empty
     * map wipes the store. On success status becomes "1" and error info is cleared; on a count
     * mismatch the failure is reported and setSaveFailed runs.
     */
    private synchronized void saveToKv(Map<String, FullValue> pendingData, boolean isRetry, boolean isColdStartCheck) {
        if (pendingData == null || SafeCalls.size(pendingData) <= 0) {
            kvInstance.clear();
            return;
        }
        // A cold-start repair is pointless once a full update has succeeded in this process, so
        // only the no-save report is sent.
        if (hasUpdateSuccess.get() && isColdStartCheck) {
            Logger.info(TAG, "saveToKv cold start has update success");
            coldStartCheckNoUpdateReport(false);
            return;
        }
        synchronized (mSaveConfigLock) {
            mIsSavedConfig = true;
        }
        if (!isColdStartCheck) {
            // Normal saves hold the cross-process file lock while writing; cold-start checks
            // already took it in checkMMKVConfigCompleteness.
            fileLockHelper.createProcessLock();
        }
        // Status "0" is stored before any write, so a save that never finishes leaves a non-"1"
        // status for the next cold-start check to see.
        ConfigInitializer.getInstance().put("save_config_status", "0");
        int writeKvNum = 0;
        // Keys absent from the new config are removed first; otherwise stale keys would inflate
        // the key count checked below.
        String[] allKeys = kvInstance.getAllKeys();
        if (allKeys != null) {
            for (String key : allKeys) {
                if (key == null || pendingData.containsKey(key)) continue;
                kvInstance.remove(key);
                Logger.debug(TAG, "remove key: " + key);
            }
        }
        Set<String> failedCode = new HashSet<>();
        for (Map.Entry<String, FullValue> item : pendingData.entrySet()) {
            if (item == null) continue;
            String key = item.getKey();
            FullValue value = item.getValue();
            if (key == null || value == null) continue;
            String record = GsonUtil.toJson(value);
            // An entry whose stored JSON already equals the new JSON is skipped, so unchanged
            // configs cost no write and are not counted in writeKvNum.
            if (Objects.equals(record, kvInstance.get(key, null))) continue;
            int code = writeData(key, record);
            if (code != 0) {
                failedCode.add(String.valueOf(code));
            }
            // code -100 stops writing the remaining entries
            if (-100 == code) {
                break;
            }
            // Counts every attempted write that was not stopped by code -100, including ones that
            // failed after retry.
            writeKvNum++;
        }
        MMKVWriteReadRecord.reportWriteErrorCode(MMKV_CONFIG_KV, failedCode);
        MMKVWriteReadRecord.reportWrite(MMKV_CONFIG_KV);
        String[] keysAfterWrite = kvInstance.getAllKeys();
        int size = keysAfterWrite == null ? 0 : keysAfterWrite.length;
        int configSize = SafeCalls.size(pendingData);
        saveCmtReport(configSize, size, writeKvNum, isRetry, isColdStartCheck);
        MMKVWriteReadRecord.reportWrite(MMKV_CONFIG_KV);
        Logger.info(TAG, "saveToKv mmkv writeKvNum: " + writeKvNum + " configSize: " + configSize + " mmkv size: " + size);
        // Success is judged only by key count, e.g. 120 entries in pendingData and 120 keys in the
        // store succeed, while 118 keys take the failure branch even if each write call returned
        // 0.
        if (configSize == size) {
            Logger.info(TAG, "saveToKv mmkv success");
            ConfigInitializer.getInstance().put("save_config_status", SAVE_STATUS_SUCCESS);
            MMKVFileErrorHelper.getInstance().removeErrorInfo(MMKV_CONFIG_KV);
            // The recovery is reported and broadcast only when this instance had failed before or
            // was repairing at cold start, so ordinary saves send nothing.
            if (hasFailed || isColdStartCheck) {
                Logger.info(TAG, "saveToKv mmkv success, isColdStartCheck: " + isColdStartCheck);
                reportFailedRetrySuccess(isRetry, isColdStartCheck);
                sendSuccessBroadCast();
            }
            hasFailed = false;
            if (!isColdStartCheck) {
                boolean isSuccess = fileLockHelper.releaseLock();
                Logger.info(TAG, "saveToKv mmkv release lock isSuccess: " + isSuccess);
            }
        } else {
            MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_CONFIG_KV, 0);
            saveFailedCmtReport(configSize, size, writeKvNum, isRetry, isColdStartCheck);
            setSaveFailed(isColdStartCheck);
        }

    }

    /**
     * Puts this instance into the failed state: resetting hasLoad makes the next read on the error
     * path reload the local file, and the broadcast listener lets another process's later success
     * clear hasFailed.
     */
    private void setSaveFailed(boolean isColdStartCheck) {
        synchronized (hasLoad) {
            hasLoad.set(false);
        }
        registerCheckListener();
        hasFailed = true;
        // A cold-start check releases its lock in checkMMKVConfigCompleteness instead.
        if (!isColdStartCheck) {
            boolean isSuccess = fileLockHelper.releaseLock();
            Logger.info(TAG, "setSaveFailed mmkv release lock isSuccess: " + isSuccess);
        }
        ConfigInitializer.getInstance().put("save_config_status", SAVE_STATUS_FAILED);
    }

    /**
     * On a first failure saves once more with isRetry set, then marks status failed and frees the
     * lock; on a failure that is already a retry, only enters the failed state. Either way
     * mIsSavedConfig is cleared unless migrate status 2 is on.
     */
    private void retrySave(boolean isRetry, Map<String, FullValue> pendingData, boolean isColdStartCheck) {
        if (isRetry) {
            registerCheckListener();
            hasFailed = true;
        }
        Logger.info(TAG, "saveToKv mmkv failed isRetry: " + isRetry);
        if (!isRetry) {
            retryLoadAndSaveData(pendingData, isColdStartCheck);
            ConfigInitializer.getInstance().put("save_config_status", SAVE_STATUS_FAILED);
            if (!isColdStartCheck) {
                boolean isSuccess = fileLockHelper.releaseLock();
                Logger.info(TAG, "retrySave mmkv release lock isSuccess: " + isSuccess);
            }
        }
        synchronized (mSaveConfigLock) {
            if (!RemoteConfig.getMigrateStatus(2)) {
                mIsSavedConfig = false;
            }
        }
    }

    /**
     * Returns 0 on success or the failing code; any failure, -100 included, first records error
     * type 4 for the store so later reads go to the local file.
     */
    private int writeData(String key, String value) {
        int code = isWriteSuccess(key, value, false);
        if (code == 0) {
            return 0;
        }
        MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_CONFIG_KV, 4);
        return code == -100 ? -100 : code;
    }

    /**
     * Writes one entry, retrying once on a failed put: a first failure with some code recurses
     * with isRetry true, and the retry's result is final. Code -100 returns at once with no retry.
     */
    private int isWriteSuccess(String key, String value, boolean isRetry) {
        MMKVDataWithCode mmkvDataWithCode = kvInstance.encodeStringWithCode(key, value);
        MMKVWriteReadRecord.updateWriteRecord(MMKV_CONFIG_KV, mmkvDataWithCode, isRetry);
        if (mmkvDataWithCode.getCode() == -100) {
            return -100;
        }
        if (!mmkvDataWithCode.isPutDataState()) {
            Logger.info(TAG, "saveToKv key:" + key + " is not success, code: " + mmkvDataWithCode.getCode() + " isRetry: " + isRetry);
            return !isRetry ? isWriteSuccess(key, value, true) : mmkvDataWithCode.getCode();
        }
        return 0;
    }

    private void sendSuccessBroadCast() {
        // The action is the package name plus ".config_check" and the intent is limited to this
        // package, matching the filter in registerCheckListener.
        String action = PddActivityThread.currentPackageName() + ".config_check";
        Logger.info(TAG, "sendSuccessBroadCast");
        BroadcastUtils.sendBroadcast(new Intent().setAction(action).setPackage(PddActivityThread.currentPackageName()).putExtra("check_mmkv_success", true));
    }

    /**
     * Registers at most once per instance. The receiver clears hasFailed when another process
     * reports a completed save, and ignores broadcasts without the success extra.
     */
    private void registerCheckListener() {
        if (hasRegistered) {
            return;
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SafeCalls.getPackageName(Foundation.getInstance().getApplication()) + ".config_check");
        BroadcastUtils.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);
                Logger.info(TAG, "registerCheckListener isSuccess: " + isSuccess);
                if (isSuccess) {
                    hasFailed = false;
                }
            }
        }, intentFilter);
        hasRegistered = true;
    }

    private void reportFailedRetrySuccess(boolean isRetry, boolean isColdStartCheck) {
        Map<String, String> strMap = new HashMap<>();
        SafeCalls.put(strMap, "is_retry", "" + isRetry);
        SafeCalls.put(strMap, "is_cold_start_check", "" + isColdStartCheck);
        Logger.info(TAG, "saveFailedReport strMap: " + strMap);
        MReporter.report(ErrorCode.ConfigMMKVError.code, "fail update success", "", strMap);
    }


    private void saveFailedCmtReport(long configSizeLong, long mmkvSizeLong, long writeKvNumLong, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        SafeCalls.put(longMap, "update_config_size", configSizeLong);
        SafeCalls.put(longMap, "mmkv_size", mmkvSizeLong);
        SafeCalls.put(longMap, "write_size", writeKvNumLong);
        Map<String, String> tagMap = new HashMap<>();
        SafeCalls.put(tagMap, "is_retry", "" + isRetry);
        SafeCalls.put(tagMap, "is_cold_start_check", "" + isColdStartCheck);
        // Pads the count to four digits for a tag, e.g. 7 gives "0007", 42 gives "0042", 512 gives
        // "0512" and 1234 or more is used as is.
        SafeCalls.put(tagMap, "tag_write_size", writeKvNumLong < 10 ? "000" + writeKvNumLong :
                (writeKvNumLong < 100 ? "00" + writeKvNumLong : (writeKvNumLong < 1000) ? "0" + writeKvNumLong : "" + writeKvNumLong));
        SafeCalls.put(tagMap, "type", "save_failed_config_report");
        Logger.info(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReport(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(20013L, tagMap, null, longMap);
    }

    /**
     * Sent after every saveToKv that reaches the write stage, success or not, with config size,
     * store size and write count.
     */
    private void saveCmtReport(long configSizeLong, long mmkvSizeLong, long writeKvNumLong, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        SafeCalls.put(longMap, "update_config_size", configSizeLong);
        SafeCalls.put(longMap, "mmkv_size", mmkvSizeLong);
        SafeCalls.put(longMap, "write_size", writeKvNumLong);
        Map<String, String> tagMap = new HashMap<>();
        SafeCalls.put(tagMap, "is_retry", "" + isRetry);
        SafeCalls.put(tagMap, "is_cold_start_check", "" + isColdStartCheck);
        SafeCalls.put(tagMap, "type", "save_config_report");
        Logger.info(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReport(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(20013L, tagMap, null, longMap);
    }

    /**
     * Raised when a cold-start repair does not run: false when a full update already succeeded,
     * true when the file lock could not be taken.
     */
    private void coldStartCheckNoUpdateReport(boolean isMultiProcess) {
        Map<String, String> strMap = new HashMap<>();
        SafeCalls.put(strMap, "is_multi_process", "" + isMultiProcess);
        Logger.info(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);
        MReporter.report(ErrorCode.ColdStartNoCheckError.code, "cold start check no save", "", strMap);
    }

    private void retryLoadAndSaveData(Map<String, FullValue> pendingData, boolean isColdStartCheck) {
        saveToKv(pendingData, true, isColdStartCheck);
    }

    /**
     * A true answer is kept once seen, while false is looked up again each call, so reads switch
     * to the normal path as soon as the backup is initialised.
     */
    private boolean getHasUpdateFromRemote() {
        if (hasUpdateFromRemote) {
            return true;
        }
        hasUpdateFromRemote = ConfigManager.get().hasInitBackup();
        return hasUpdateFromRemote;
    }

    @Override
    public String get(String key, String defaultValue) {
        try {
            String cv = ConfigManager.get().getCurCv();
            if (getHasUpdateFromRemote()) {
                FullValue value = getFromKvMap(key);
                if (value == null) {
                    ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defaultValue, cv);
                    return defaultValue;
                }
                String result = value.getCurVal();
                ReportGetValue.getReportGetConfigValue().reportGetConfig(key, value, defaultValue, cv);
                return result;
            } else {
                String backupCvv = ConfigManager.get().getBackupCvv();
                String curCvv = ConfigManager.get().getCurCVV();
                Logger.info(TAG, "config has not been updated from remote, backupCvv is " + backupCvv + ", curCvv is " + curCvv);
                // With no backup version only the store is read, and its value must pass
                // meetAppVerLimit or the default is returned.
                if (TextUtils.isEmpty(backupCvv)) {
                    Logger.info(TAG, "backupCvv is empty");

                    FullValue value = getNewFromKv(key);
                    if (value != null && value.meetAppVerLimit()) {
                        String result = value.getCurVal();
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, value, defaultValue, cv);
                        return result;
                    } else {
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, value, defaultValue, cv);
                        return defaultValue;
                    }
                }
                // With a backup version but no current one, only the backup map is read, without
                // the app-version check.
                if (TextUtils.isEmpty(curCvv)) {
                    Logger.info(TAG, "curCvv is empty");

                    FullValue value = (FullValue) SafeCalls.get(getBackupCache(), key);
                    if (value == null) {
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defaultValue, cv);
                        return defaultValue;
                    } else {
                        String result = value.getCurVal();
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, value, defaultValue, cv);
                        return result;
                    }
                }
                // The versions are compared as strings with compareTo, e.g. "b" against "a" is
                // positive and prefers the backup map, falling back to the store; both sources
                // then need meetAppVerLimit.
                if (backupCvv.compareTo(curCvv) > 0) {
                    Logger.info(TAG, "backupCvv is larger than curCvv");

                    FullValue fullValue = (FullValue) SafeCalls.get(getBackupCache(), key);
                    if (fullValue == null) {
                        fullValue = getNewFromKv(key);
                    }
                    if (fullValue != null && fullValue.meetAppVerLimit()) {
                        String result = fullValue.getCurVal();
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defaultValue, cv);
                        return result;
                    } else {
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defaultValue, cv);
                        return defaultValue;
                    }

                } else {
                    // Here the store is preferred; when its value is missing or fails the version
                    // check, the backup map value is returned without that check.
                    Logger.info(TAG, "backupCvv is smaller than curCvv");
                    FullValue fullValue = getNewFromKv(key);
                    if (fullValue != null && fullValue.meetAppVerLimit()) {
                        String result = fullValue.getCurVal();
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defaultValue, cv);
                        return result;
                    } else {

                        FullValue value = (FullValue) SafeCalls.get(getBackupCache(), key);
                        if (value == null) {
                            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defaultValue, cv);
                            return defaultValue;
                        } else {
                            String result = value.getCurVal();
                            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, value, defaultValue, cv);
                            return result;
                        }

                    }
                }
            }
        } catch (Throwable tr) {
            Logger.error(TAG, "read config error. " + SafeCalls.getStackTraceString(tr));
            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defaultValue, null);
            return defaultValue;
        }

    }

    private FullValue getFromKvMap(String key) {
        return getNewFromKvMap(key);
    }

    /**
     * Loads the local config file into the cache when the store cannot be read. Uses
     * double-checked locking on hasLoad so concurrent readers load once; hasLoad ends true even
     * after an empty or failed load, so no reload happens until setLoadStatus or setSaveFailed
     * resets it.
     */
    private void loadFileData(boolean isReadFailed) {
        if (hasLoad.get()) {
            return;
        }
        synchronized (hasLoad) {
            if (hasLoad.get()) {
                return;
            }
            Logger.info(TAG, "loadFileData start load data");
            byte[] data = LocalConfigFile.get().loadData(true);
            if (data != null && data.length > 0) {
                Map<String, FullValue> map = MUtils.toMap(data);
                if (!map.isEmpty()) {
                    MMKVWriteReadRecord.reportLoadData(MMKV_CONFIG_KV, true, "", isReadFailed, false);
                    synchronized (mHasInitCache) {
                        mHasInitCache.set(false);
                        // The whole cache is swapped under the monitor with the flag lowered,
                        // matching init and replace, so lock-free readers never see a partly
                        // filled map.
                        cacheNew = new ConcurrentHashMap<>(map);
                        mHasInitCache.set(true);
                    }
                    Logger.info(TAG, "loadFileData cache size: " + cacheNew.size());
                    setIsLoadSuccess(true);
                } else {
                    setIsLoadSuccess(false);
                    MMKVWriteReadRecord.reportLoadData(MMKV_CONFIG_KV, false, "parse local config empty", isReadFailed, false);
                }
            } else {
                setIsLoadSuccess(false);
                MMKVWriteReadRecord.reportLoadData(MMKV_CONFIG_KV, false, "local config no data", isReadFailed, true);
            }
            hasLoad.set(true);
        }
        Logger.info(TAG, "loadFileData end load data");
    }

    private void setIsLoadSuccess(boolean isLoadSuccess) {
        this.isLoadSuccess = isLoadSuccess;
    }

    /**
     * If the shared update time differs from the last one this instance saw and this process did
     * not just call replace, another process has written new config, so the cache is dropped and
     * later reads refill from the store. Cache hits are returned as they are; misses go to the
     * store.
     */
    private FullValue getNewFromKvMap(String key) {
        String updateConfigTime = ConfigInitializer.getInstance().get("updateConfigTime", "");
        synchronized (updateConfigTimeObj) {
            if (!isCurrentProcessUpdate && !TextUtils.equals(updateConfigTime, lastUpdateConfigTime)) {
                Logger.info(TAG, "getFromKvMap clear key: " + key);
                clearDataResetFlag();
            } else {
                isCurrentProcessUpdate = false;
            }
            lastUpdateConfigTime = updateConfigTime;
        }
        FullValue fullValue = (FullValue) SafeCalls.get(getCache(), key);
        if (fullValue == null) {
            return getNewFromKv(key);
        } else {
            return fullValue;
        }
    }

    private boolean isMMKVError() {
        return MMKVFileErrorHelper.getInstance().isErrorFile(MMKV_CONFIG_KV);
    }

    private void clearDataResetFlag() {
        getCache().clear();
        setLoadStatus();
    }

    private void setLoadStatus() {
        synchronized (hasLoad) {
            hasLoad.set(false);
        }
    }

    /**
     * Lock-free while the flag is true; during a swap the flag is false and taking the monitor
     * makes the caller wait for whoever holds it, then return the field.
     */
    private ConcurrentHashMap<String, FullValue> getCache() {
        if (mHasInitCache.get()) {
            return cacheNew;
        } else {
            synchronized (mHasInitCache) {
                return cacheNew;
            }
        }
    }

    private ConcurrentHashMap<String, FullValue> getBackupCache() {
        if (mHasInitCache.get()) {
            return backupCache;
        } else {
            synchronized (mHasInitCache) {
                return backupCache;
            }
        }
    }

    /**
     * Blocks only while the first async save is running: at most five seconds on the main thread,
     * unbounded elsewhere. An interrupt or timeout is logged or ignored and the supplier is read
     * anyway.
     */
    private MyMMKV getKv() {
        if (mHasInitKv.get()) {
            return kvNew.get();
        }
        try {
            if (MUtils.isMainThread()) {
                latch.await(5L, TimeUnit.SECONDS);
            } else {
                latch.await();
            }
        } catch (Exception e) {
            Logger.error(TAG, "getKv exception: ", e);
            MReporter.report(ErrorCode.GetConfigKVFailed.code, "getKv exception");
        }
        return kvNew.get();
    }

    /**
     * Reads one entry from the store and caches the parsed value. If the store is flagged as
     * faulty, or this read fails, the value comes from the local file loaded into the cache
     * instead. An empty string or JSON that fails to parse gives null and is not cached.
     */
    private FullValue getNewFromKv(String key) {
        boolean isMMKVError = isMMKVError();
        String originResult;
        boolean isReadFailed = false;
        if (!isMMKVError) {
            MMKVDataWithCode mmkvDataWithCode = getKv().decodeStringWithCode(key, null);
            if (!mmkvDataWithCode.isPutDataState()) {
                isMMKVError = true;
                isReadFailed = true;
                Logger.error(TAG, "getNewFromKv failed key: " + key + " code: " + mmkvDataWithCode.getCode());
                // Error type 4 marks the store as faulty, so later calls skip it and go straight
                // to the file until the error info is cleared after a successful save.
                MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_CONFIG_KV, 4);
            } else {
                MMKVWriteReadRecord.updateReadRecord(MMKV_CONFIG_KV, true, false, false);
            }
            originResult = (String) mmkvDataWithCode.getResponseData();
        } else {
            originResult = null;
        }
        if (isMMKVError) {
            synchronized (hasLoad) {
                MMKVWriteReadRecord.updateReadRecord(MMKV_CONFIG_KV, false, hasLoad.get(), isLoadSuccess);
            }
            loadFileData(isReadFailed);
            FullValue fullValue = (FullValue) SafeCalls.get(getCache(), key);
            Logger.debug(TAG, "getNewFromKv  isMMKVError data: " + fullValue + "  key: " + key);
            return fullValue;
        }
        try {
            if (TextUtils.isEmpty(originResult)) {
                return null;
            }
            long time = SystemClock.elapsedRealtime();
            FullValue result = GsonUtil.fromJson(originResult, FullValue.class);
            // Only the first parse in this instance's life is timed for startup costs.
            if (!getFirstKv.get()) {
                Util.printStartupCost("parse_first_config_json_" + key, time);
                getFirstKv.set(true);
            }
            if (result != null) {
                getCache().put(key, result);
            }
            return result;
        } catch (Throwable tr) {
            Logger.error(TAG, "getFromKv fail. key: " + key + " : " + originResult);
            return null;
        }
    }

    @Override
    public Map<String, String> replace(byte[] data) {
        Map<String, FullValue> before = getAllConfigs();

        Map<String, FullValue> after = MUtils.toMap(data);
        synchronized (mHasInitCache) {
            mHasInitCache.set(false);
            cacheNew = new ConcurrentHashMap<>(after);
            mHasInitCache.set(true);
        }
        saveToKv(after, false, false);
        // Set after the save so the next getNewFromKvMap keeps the new cache even if the shared
        // update time has changed.
        isCurrentProcessUpdate = true;
        return MUtils.calculateChangedConfig(before, after);
    }

    /**
     * Rebuilds the full config from every key in the store; each lookup goes through getNewFromKv,
     * so it also fills the cache, and keys that yield null are logged and left out.
     */
    private Map<String, FullValue> getAllConfigs() {
        Map<String, FullValue> valueMap = new HashMap<>();
        MyMMKV mmkv = getKv();
        String[] allKeys = mmkv.getAllKeys();
        if (allKeys == null) {
            return valueMap;
        }
        for (String key : allKeys) {
            FullValue fullValue = getNewFromKv(key);
            if (fullValue != null) {
                SafeCalls.put(valueMap, key, fullValue);
            } else {
                Logger.error(TAG, "#getAllConfigs. Find invalid config. key: %s; value: null", key);
            }
        }
        return valueMap;
    }

    @Override
    public boolean clear() {
        clearDataResetFlag();
        getKv().clear();
        return true;
    }

    @Override
    public boolean ableToSaveLocal() {

        // Only the main and titan processes write to the store; others only read it.
        return MUtils.isMainProcess() || MUtils.isTitanProcess();
    }

    @Override
    public void configUpdated() {
        // Processes other than main drop their cache so later reads pull the values the main
        // process has written to the store.
        if (!MUtils.isMainProcess()) {
            getCache().clear();
        }
    }

    @Override
    public void checkMMKVConfigCompleteness() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fileLockHelper.createProcessLockNotWait();

                if (!fileLockHelper.isLockValid()) {
                    Logger.info(TAG, "fileLock is not valid");
                    coldStartCheckNoUpdateReport(true);
                    return;
                }
                if (SafeCalls.stringEquals(SAVE_STATUS_SUCCESS, ConfigInitializer.getInstance().get("save_config_status", SAVE_STATUS_SUCCESS))) {
                    Logger.warn(TAG, "checkMMKVConfigCompleteness has success");
                    fileLockHelper.releaseLock();
                    return;
                }

                byte[] originData = LocalConfigFile.get().loadData(true);
                Map<String, FullValue> pendingData = MUtils.toMap(originData);
                synchronized (mHasInitCache) {
                    mHasInitCache.set(false);
                    cacheNew = new ConcurrentHashMap<>(pendingData);
                    mHasInitCache.set(true);
                }
                if (pendingData != null && !pendingData.isEmpty()) {
                    int localDataMapLength = SafeCalls.size(pendingData);
                    String[] allKeys = kvInstance.getAllKeys();
                    Logger.info(TAG, "checkMMKVConfigCompleteness localDataMap length: " + localDataMapLength);
                    if (allKeys != null) {
                        Logger.info(TAG, "checkMMKVConfigCompleteness  kv length: " + allKeys.length);
                    }
                    // Only a store with fewer keys than the file is rewritten, e.g. 95 stored keys
                    // against 100 file entries triggers the save in cold-start mode, which keeps
                    // this method's lock.
                    if (allKeys == null || allKeys.length < localDataMapLength) {
                        ConfigKvMap.this.saveToKv(pendingData, false, true);
                    }
                }
                fileLockHelper.releaseLock();
            }
        };
        ThreadPoolManager.getInstance().post(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable);
    }

    @Override
    public void setCacheUpdateStatus(boolean status) {
        // Setting true makes later cold-start checks skip their save in saveToKv.
        hasUpdateSuccess.set(status);
    }

    @Override
    public boolean getIsUpdatingDuringProcess() {
        // True from the start of any saveToKv that reaches the write stage; callers should read it
        // while holding the lock from getSaveFlagLock.
        return mIsSavedConfig;
    }

    @Override
    public Object getSaveFlagLock() {
        return mSaveConfigLock;
    }
}
