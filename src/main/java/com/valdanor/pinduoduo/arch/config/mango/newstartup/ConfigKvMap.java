/*
 * Serves remote config values by key from three sources: an in-memory cache, a preset cache and a
 * key-value store, with a local config file as fallback when the store reports errors. init parses
 * preset bytes into presetCache and, for a full preset, mirrors them into the store. replace swaps
 * the cache for newly received bytes, writes them to the store and returns the changed keys. get
 * picks a source based on whether a remote update has happened and on how the preset and current
 * version strings compare. saveToKv keeps the store equal to a given map, tracks a save status
 * shared through Initializer's mango kv, and either retries or records failure when key counts
 * differ. Cache and store swaps are coordinated through the mHasInitCache and mHasInitKv flags,
 * their monitors, and a one-shot latch.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ReportGetValue;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.IMangoMmkv;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.MangoManager;
import com.valdanor.pinduoduo.arch.config.mango.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.provider.IConfigProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.s;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigKvMap implements IConfigProvider {
    /**
     * Name of the backing store, also used as the key for error tracking, read/write records and
     * reports.
     */
    private static final String MMKV_MANGO_CONFIG_KV = "mango-config-kv";
    private static final String TAG = "RemoteConfig.ConfigKvMap";
    /**
     * The three save status values are written under "save_config_status": start before every
     * save, success when key counts match, and failed on a mismatch. checkMMKVConfigCompleteness
     * treats a missing status as success.
     */
    private static final String SAVE_STATUS_SUCCESS = "1";
    private static final String SAVE_STATUS_FAILED = "-1";
    private static final String SAVE_STATUS_START = "0";
    /**
     * Decoded values from the store or the local file. replace, loadFileData and
     * checkMMKVConfigCompleteness replace it as a whole while holding mHasInitCache's monitor.
     */
    private ConcurrentHashMap<String, FullValue> cacheNew = new ConcurrentHashMap<>();
    /**
     * Parsed preset values, each marked as preset. get reads them only while no remote update has
     * been seen.
     */
    private ConcurrentHashMap<String, FullValue> presetCache = new ConcurrentHashMap<>();
    /**
     * The only store instance; kvNew just hands it out, and getKv reads through kvNew.
     */
    private final IMangoMmkv kvInstance = RemoteConfig.getRcProvider().createKv(MMKV_MANGO_CONFIG_KV, true).get();
    private Supplier<IMangoMmkv> kvNew = () -> kvInstance;
    /**
     * Last "updateConfigTime" value seen by this instance. getNewFromKvMap compares it with the
     * shared value to detect a write made elsewhere.
     */
    private String lastUpdateConfigTime;
    private final Object updateConfigTimeObj = new Object();
    /**
     * Set when an async save starts or through setCacheUpdateStatus; when true, a cold-start
     * completeness save is skipped.
     */
    private AtomicBoolean hasUpdateSuccess = new AtomicBoolean(false);
    /**
     * Whether the local file fallback has been loaded. Its monitor serializes loading, and it is
     * reset to false after a failed checked save or a cache clear so the next errored read loads
     * again.
     */
    private final AtomicBoolean hasLoad = new AtomicBoolean(false);
    /**
     * Set after a failed save; cleared by a later successful save or by a success broadcast
     * received in registerCheckListener.
     */
    private boolean hasFailed = false;
    private boolean hasRegistered = false;
    private boolean isLoadSuccess;
    /**
     * Set by replace so the next read in this process does not treat its own time change as a
     * foreign update.
     */
    private boolean isCurrentProcessUpdate = false;
    /**
     * Set when saveToKv starts, guarded by mSaveConfigLock, which getSaveFlagLock hands to
     * callers.
     */
    private boolean mIsSavedConfig = false;
    /**
     * Both flags start true (ready). Code set them false while holding the matching monitor for
     * pending work, and readers that see false synchronize on that monitor before going on.
     */
    private final AtomicBoolean mHasInitCache = new AtomicBoolean(true);
    private final AtomicBoolean mHasInitKv = new AtomicBoolean(true);
    /**
     * Counted down once the async save finishes; getKv waits on it while mHasInitKv is false.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final Object mSaveConfigLock = new Object();
    private boolean hasUpdateFromRemote;
    /**
     * Cross-process lock taken around saves when the titan update switch is open.
     */
    private FileLockHelper fileLockHelper;
    /**
     * Ensures the parse cost is printed only for the first value decoded from the store.
     */
    private AtomicBoolean getFirstKv;

    public ConfigKvMap() {
        // Starting from the stored update time means the first read in this process does not clear
        // the cache unless the time has changed since construction.
        lastUpdateConfigTime = Initializer.getMangoKv().get("updateConfigTime", "");
        hasUpdateFromRemote = MangoManager.get().hasInitPreset();
        fileLockHelper = new FileLockHelper("save_config_to_mmkv");
        getFirstKv = new AtomicBoolean(false);
    }

    /**
     * Receives preset bytes and hands parsing to a runnable that holds mHasInitCache's monitor for
     * the whole parse, so getCache and getPresetCache callers that find the flag false wait on
     * that monitor.
     */
    @Override
    public void init(final byte[] configData, final boolean isPartPreset, final OnConfigInitListener listener) {
        Util.printStartupCost("start_init_config_map_by_bytes", -1L);
        synchronized (mHasInitCache) {
            b_2.c(TAG, " init start");
            // Cleared before the runnable is handed off, so readers take the synchronized path
            // until the runnable sets the flag again.
            mHasInitCache.set(false);
            s.c().a(ThreadBiz.BS, "initCache", new Runnable() {
                @Override
                public void run() {
                    synchronized (mHasInitCache) {
                        final long start = SystemClock.elapsedRealtime();
                        Util.printStartupCost("start_parse_json", -1L);
                        ConcurrentHashMap<String, FullValue> map = MUtils.toConcurrentMap(configData);
                        for (Map.Entry<String, FullValue> entry : map.entrySet()) {
                            entry.getValue().setPreset(true);
                        }
                        Util.printStartupCost("finish_parse_json", start);
                        b_2.c(TAG, "init isPartPreset: " + isPartPreset);
                        presetCache = map;
                        // A full preset is written to the store, and the listener is notified
                        // after the save. A partial preset stays only in memory and the listener
                        // is notified at once.
                        if (!isPartPreset) {
                            asyncNewSaveToKv(map, listener);
                        } else {
                            listener.onInit();
                        }
                        mHasInitCache.set(true);
                    }
                }
            });
        }
    }

    private void asyncNewSaveToKv(final Map<String, FullValue> data, final OnConfigInitListener listener) {
        // Processes that are neither main nor titan never write the store. mHasInitKv stays true,
        // so getKv does not wait on the latch there.
        if (!ableToSaveLocal()) {
            listener.onInit();
            return;
        }
        synchronized (mHasInitKv) {
            // While false, getKv blocks on the latch until this save's runnable counts it down.
            mHasInitKv.set(false);
            s.c().a(ThreadBiz.BS, "asyncSaveToKv", new Runnable() {
                @Override
                public void run() {
                    synchronized (mHasInitKv) {
                        final long start = SystemClock.elapsedRealtime();
                        // Marks the save as done in this process, so a later cold-start
                        // completeness check reports and returns instead of rewriting.
                        hasUpdateSuccess.compareAndSet(false, true);
                        saveToKv(data, false, false);
                        // The listener is notified through a separately submitted runnable rather
                        // than inline, and a null listener is skipped.
                        s.c().c(ThreadBiz.BS, "asyncNewSaveToKv", new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onInit();
                                }
                            }
                        });
                        Util.printStartupCost("save_to_mmkv", start);
                        kvNew = () -> kvInstance;
                        // A CountDownLatch of one stays at zero after the first countdown, so
                        // later saves do not affect waiters.
                        latch.countDown();
                        mHasInitKv.set(true);
                    }
                }
            });
        }
    }

    /**
     * Makes the store mirror the map. isRetry marks the second pass after a failure, and
     * isColdStartCheck marks a call from checkMMKVConfigCompleteness, which manages its own lock.
     * A null or empty map clears the store without touching status, flags or lock.
     */
    private synchronized void saveToKv(final Map<String, FullValue> map, boolean isRetry, boolean isColdStartCheck) {
        if (map != null && SafeCalls.size(map) > 0) {
            // When an update has already been saved in this process, a cold-start check only
            // reports and writes nothing.
            if (hasUpdateSuccess.get() && isColdStartCheck) {
                b_2.c(TAG, "saveToKv cold start has update success");
                coldStartCheckNoUpdateReport(false);
                return;
            }
            Pair<FileChannel, FileLock> fileLockPair = null;
            synchronized (mSaveConfigLock) {
                mIsSavedConfig = true;
            }
            boolean isSwitch = ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch();
            // The process lock is taken here only for normal saves; the cold-start caller creates
            // its own lock before calling.
            if (isSwitch && !isColdStartCheck) {
                fileLockHelper.createProcessLock();
            }
            // Status is set to start first, so a save interrupted midway leaves a non-success
            // status for the completeness check to find.
            Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_START);
            // Keys missing from the map are removed first, so the later key-count comparison can
            // reach equality.
            String[] allKeys = kvInstance.getAllKeys();
            if (allKeys != null) {
                for (String key : allKeys) {
                    if (key != null && !map.containsKey(key)) {
                        kvInstance.remove(key);
                        b_2.b(TAG, "remove key: " + key);
                    }
                }
            }
            // When this switch is open, writes go through encodeStringWithCode and are checked;
            // otherwise each put is assumed to succeed.
            boolean isOpen = GrayUtils.openMMKVErrorBottom();
            int writeCount = 0;
            Set<String> codeSet = new HashSet<>();
            for (Map.Entry<String, FullValue> entry : map.entrySet()) {
                if (entry == null) {
                    continue;
                }
                String key = entry.getKey();
                FullValue value = entry.getValue();
                if (key == null || value == null) {
                    continue;
                }
                String data = GsonUtil.toJson(value);
                // Entries whose serialized value already matches the stored one are skipped and
                // not counted, so writeCount counts only changed entries attempted.
                if (Objects.equals(data, kvInstance.get(key, null))) {
                    continue;
                }
                int code = writeData(key, data, isOpen);
                if (code != 0) {
                    codeSet.add(String.valueOf(code));
                }
                // Code -100 stops the loop and leaves the remaining entries unwritten; other
                // failure codes are collected and the loop goes on.
                if (-100 == code) {
                    break;
                }
                writeCount++;
            }
            MMKVWriteReadRecord.reportWriteErrorCode(MMKV_MANGO_CONFIG_KV, codeSet);
            MMKVWriteReadRecord.reportWrite(MMKV_MANGO_CONFIG_KV);
            String[] retryAllKeys = kvInstance.getAllKeys();
            // Success is judged only by key count. For example, 120 config entries and 120 stored
            // keys count as success, while 120 and 118 take the failure path.
            int kvSize = retryAllKeys == null ? 0 : retryAllKeys.length;
            int configSize = SafeCalls.size(map);
            saveCmtReport(configSize, kvSize, writeCount, isRetry, isColdStartCheck);
            MMKVWriteReadRecord.reportWrite(MMKV_MANGO_CONFIG_KV);
            b_2.c(TAG, "saveToKv mmkv writeKvNum: " + writeCount + " configSize: " + configSize + " mmkv size: " + kvSize);

            if (configSize == kvSize) {
                b_2.c(TAG, "saveToKv mmkv success");
                Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_SUCCESS);
                MMKVFileErrorHelper.getInstance().removeErrorInfo(MMKV_MANGO_CONFIG_KV);
                // After an earlier failure, or in a cold-start check, success is reported and
                // broadcast so other processes clear their hasFailed flag.
                if (hasFailed || isColdStartCheck) {
                    b_2.c(TAG, "saveToKv mmkv success, isColdStartCheck: " + isColdStartCheck);
                    reportFailedRetrySuccess(isRetry, isColdStartCheck);
                    sendSuccessBroadCast();
                }
                hasFailed = false;
                if (!isColdStartCheck) {
                    b_2.c(TAG, "saveToKv mmkv release lock isSuccess: " + fileLockHelper.releaseLock());
                }
            } else {
                MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_MANGO_CONFIG_KV, 0);
                saveFailedCmtReport(configSize, kvSize, writeCount, isRetry, isColdStartCheck);
                // With checked writes, a mismatch is recorded as failed with no second pass;
                // otherwise retrySave runs the save once more.
                if (isOpen) {
                    setSaveFailed(isColdStartCheck, isSwitch, fileLockPair);
                } else {
                    retrySave(isRetry, map, isColdStartCheck, isSwitch, fileLockPair);
                }
            }
        } else {
            kvInstance.clear();
        }
    }

    /**
     * Records a failed save: hasLoad is reset so the next errored read reloads the local file, a
     * success listener is registered, the lock is released for non-cold-start saves, and the
     * status is set to failed.
     */
    private void setSaveFailed(boolean isColdStartCheck, boolean isSwitch, Pair<FileChannel, FileLock> fileLockPair) {
        synchronized (hasLoad) {
            hasLoad.set(false);
        }
        registerCheckListener();
        hasFailed = true;
        if (!isColdStartCheck) {
            b_2.c(TAG, "setSaveFailed mmkv release lock isSuccess: " + fileLockHelper.releaseLock());
        }
        Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_FAILED);
    }

    /**
     * On the first failure (isRetry false), writes the failed status and reenters saveToKv with
     * isRetry true; Java monitors are reentrant, so the synchronized method can call itself. On
     * the second failure (isRetry true), registers the listener and sets hasFailed, and the outer
     * call releases the lock after the nested save returns.
     */
    private void retrySave(boolean isRetry, Map<String, FullValue> map, boolean isColdStartCheck, boolean isSwitch, Pair<FileChannel, FileLock> fileLockPair) {
        if (isRetry) {
            registerCheckListener();
            hasFailed = true;
        }
        b_2.c(TAG, "saveToKv mmkv failed isRetry: " + isRetry);
        if (!isRetry) {
            Initializer.getMangoKv().put("save_config_status", SAVE_STATUS_FAILED);
            retryLoadAndSaveData(map, isColdStartCheck);
            if (!isColdStartCheck) {
                b_2.c(TAG, "retrySave mmkv release lock isSuccess: " + fileLockHelper.releaseLock());
            }
        }
        // mIsSavedConfig goes back to false only when migrate status 2 reports false.
        synchronized (mSaveConfigLock) {
            if (!RemoteConfig.getMigrateStatus(2)) {
                mIsSavedConfig = false;
            }
        }
    }

    /**
     * Returns 0 for an unchecked put or a successful checked put, -100 to abort the save loop, or
     * another failure code. Every checked failure records error info 4 for this store.
     */
    private int writeData(String key, String data, boolean isOpen) {
        if (!isOpen) {
            kvInstance.put(key, data);
            return 0;
        }
        int code = isWriteSuccess(key, data, false);
        if (code == 0) {
            return 0;
        }
        MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_MANGO_CONFIG_KV, 4);
        if (code == -100) {
            return -100;
        }
        return code;
    }

    /**
     * Makes at most two attempts: a failed first attempt calls itself with isRetry true, and a
     * failed second attempt returns its code. Every attempt is recorded through updateWriteRecord.
     */
    private int isWriteSuccess(String key, String data, boolean isRetry) {
        MMKVDataWithCode mmkvDataWithCode = kvInstance.encodeStringWithCode(key, data);
        MMKVWriteReadRecord.updateWriteRecord(MMKV_MANGO_CONFIG_KV, mmkvDataWithCode, isRetry);
        if (mmkvDataWithCode.getCode() == -100) {
            // code -100 is returned at once, without a retry
            return -100;
        }
        if (!mmkvDataWithCode.isPutDataState()) {
            b_2.c(TAG, "saveToKv key:" + key + " is not success," + " code: " + mmkvDataWithCode.getCode() + " isRetry: " + isRetry);
            if (isRetry) {
                return mmkvDataWithCode.getCode();
            }
            return isWriteSuccess(key, data, true);
        }
        return 0;
    }

    private void sendSuccessBroadCast() {
        // The action is the package name plus ".config_check" and the intent is limited to this
        // package, matching the filter built in registerCheckListener.
        String action = PddActivityThread.currentPackageName() + ".config_check";
        b_2.c(TAG, "sendSuccessBroadCast");
        BroadcastUtils.sendBroadcast(new Intent().setAction(action).setPackage(PddActivityThread.currentPackageName()).putExtra("check_mmkv_success", true));
    }

    /**
     * Registers at most once per instance. The receiver clears hasFailed only when the
     * "check_mmkv_success" extra is true; a missing or false extra leaves the flag as it is.
     */
    private void registerCheckListener() {
        if (hasRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        String action = SafeCalls.getPackageName(Foundation.instance().app()) + ".config_check";
        filter.addAction(action);
        BroadcastUtils.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);
                b_2.c(TAG, "registerCheckListener isSuccess: " + isSuccess);
                if (isSuccess) {
                    hasFailed = false;
                }
            }
        }, filter);
        hasRegistered = true;
    }

    /**
     * Reports that a save succeeded after an earlier failure or during a cold-start check.
     */
    private void reportFailedRetrySuccess(boolean isRetry, boolean isColdStartCheck) {
        Map<String, String> strMap = new HashMap<>();
        SafeCalls.put(strMap, "is_retry", isRetry + "");
        SafeCalls.put(strMap, "is_cold_start_check", isColdStartCheck + "");
        b_2.c(TAG, "saveFailedReport strMap: " + strMap);
        MReporter.report(ErrorCode.ConfigMMKVError.code, "fail update success", "", strMap);
    }

    /**
     * Reports a key-count mismatch with the sizes as numeric values and the write count also as a
     * tag.
     */
    private void saveFailedCmtReport(long configSize, long kvSize, long writeCount, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        SafeCalls.put(longMap, "update_config_size", configSize);
        SafeCalls.put(longMap, "mmkv_size", kvSize);
        SafeCalls.put(longMap, "write_size", writeCount);
        Map<String, String> tagMap = new HashMap<>();
        SafeCalls.put(tagMap, "is_retry", isRetry + "");
        SafeCalls.put(tagMap, "is_cold_start_check", isColdStartCheck + "");
        // Zero-pads the write count to four digits when it is below 1000: 7 becomes "0007", 42
        // becomes "0042", 315 becomes "0315", and 1500 stays "1500".
        SafeCalls.put(tagMap, "tag_write_size", writeCount < 10 ? "000" + writeCount :
                (writeCount < 100 ? ("00" + writeCount) : (writeCount < 1000 ? ("0" + writeCount) : writeCount + "")));
        String type = "save_failed_config_report";
        SafeCalls.put(tagMap, "type", type);
        b_2.c(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReport(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(20013L, tagMap, null, longMap);
    }

    /**
     * Sent for every non-empty save that was not skipped, whether or not the key counts end up
     * matching.
     */
    private void saveCmtReport(long configSize, long kvSize, long writeCount, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        SafeCalls.put(longMap, "update_config_size", configSize);
        SafeCalls.put(longMap, "mmkv_size", kvSize);
        SafeCalls.put(longMap, "write_size", writeCount);
        Map<String, String> tagMap = new HashMap<>();
        SafeCalls.put(tagMap, "is_retry", isRetry + "");
        SafeCalls.put(tagMap, "is_cold_start_check", isColdStartCheck + "");
        String type = "save_config_report";
        SafeCalls.put(tagMap, "type", type);
        b_2.c(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + tagMap);
        ReportUtils.immediatelyReport(11096L, tagMap, null, longMap);
        ReportUtils.immediatelyReportPmm(20013L, tagMap, null, longMap);
    }

    /**
     * isMultiProcess is true when the process lock could not be taken, and false when the save was
     * skipped because this process had already saved.
     */
    private void coldStartCheckNoUpdateReport(boolean isMultiProcess) {
        Map<String, String> strMap = new HashMap<>();
        SafeCalls.put(strMap, "is_multi_process", isMultiProcess + "");
        b_2.c(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);
        MReporter.report(ErrorCode.ColdStartNoCheckError.code, "cold start check no save", "", strMap);
    }

    private void retryLoadAndSaveData(final Map<String, FullValue> map, boolean isColdStartCheck) {
        saveToKv(map, true, isColdStartCheck);
    }

    /**
     * Once true the flag is kept. While false, MangoManager is asked again on each call, so it
     * flips as soon as the preset init is reported.
     */
    private boolean getHasUpdateFromRemote() {
        if (hasUpdateFromRemote) {
            return true;
        }
        hasUpdateFromRemote = MangoManager.get().hasInitPreset();
        return hasUpdateFromRemote;
    }

    /**
     * Returns the value for a key, and every return path reports the lookup. After a remote update
     * it reads only the cache and store, with no app-version check. Before that it chooses between
     * preset and store by comparing the preset and current version strings.
     */
    @Override
    public String get(String key, String defValue) {
        try {
            String config;
            String curCv = MangoManager.get().getCurCv();
            if (getHasUpdateFromRemote()) {
                FullValue fullValue = getFromKvMap(key);
                if (null == fullValue) {
                    ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                    return defValue;
                }
                config = fullValue.getCurVal();
                ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                return config;
            } else {
                String configFromPreset;
                String cv = MangoManager.get().getPresetCvv();
                String curCvv = MangoManager.get().getCurCVV();
                b_2.c(TAG, "config has not been updated from remote, presetCvv is " + cv + ", curCvv is " + curCvv);
                // With no preset version, only the store is used, and the value must meet the app
                // version limit.
                if (TextUtils.isEmpty(cv)) {
                    b_2.c(TAG, "presetCvv is empty");
                    FullValue fullValue = getNewFromKv(key);
                    if (null == fullValue || !fullValue.meetAppVerLimit()) {
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                        return defValue;
                    }
                    config = fullValue.getCurVal();
                    ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                    return config;
                } else if (TextUtils.isEmpty(curCvv)) {
                    b_2.c(TAG, "curCvv is empty");
                    FullValue fullValue = (FullValue) SafeCalls.get(getPresetCache(), key);
                    if (null == fullValue) {
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                        return defValue;
                    }
                    config = fullValue.getCurVal();
                    ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                    return config;
                } else if (cv.compareTo(curCvv) > 0) {
                    b_2.c(TAG, "presetCvv is larger than curCvv");
                    FullValue fullValue = (FullValue) SafeCalls.get(getPresetCache(), key);
                    if (null != fullValue) {
                        configFromPreset = fullValue.getCurVal();
                    } else {
                        fullValue = getNewFromKv(key);
                        configFromPreset = fullValue != null ? fullValue.getCurVal() : null;
                    }
                    if (fullValue != null && fullValue.meetAppVerLimit()) {
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                        return configFromPreset;
                    }
                    ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                    return defValue;
                } else {
                    // When the preset version is equal or older, a store value that meets the app
                    // version limit wins. Otherwise the preset value is returned without a version
                    // check.
                    b_2.c(TAG, "presetCvv is smaller than curCvv");
                    FullValue fullValue = getNewFromKv(key);
                    if (null != fullValue && fullValue.meetAppVerLimit()) {
                        config = fullValue.getCurVal();
                        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValue, defValue, curCv);
                        return config;
                    } else {
                        FullValue fullValueFromPreset = (FullValue) SafeCalls.get(getPresetCache(), key);
                        configFromPreset = fullValueFromPreset != null ? fullValueFromPreset.getCurVal() : null;
                        if (fullValueFromPreset == null) {
                            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defValue, curCv);
                            return defValue;
                        } else {
                            ReportGetValue.getReportGetConfigValue().reportGetConfig(key, fullValueFromPreset, defValue, curCv);
                            return configFromPreset;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any throwable from the branches ends in the default value, reported with a null
            // version.
            b_2.e(TAG, "read config error. " + SafeCalls.getStackTraceString(throwable));
        }
        ReportGetValue.getReportGetConfigValue().reportGetConfig(key, null, defValue, null);
        return defValue;
    }

    private FullValue getFromKvMap(String key) {
        return getNewFromKvMap(key);
    }

    /**
     * Loads the local config file into cacheNew using double-checked locking on hasLoad. Missing
     * data or an empty parse still marks it loaded, with isLoadSuccess false, so no reload happens
     * until hasLoad is reset. isRead is passed through only to the load report.
     */
    private void loadFileData(boolean isRead) {
        if (hasLoad.get()) {
            return;
        }
        synchronized (hasLoad) {
            if (hasLoad.get()) {
                return;
            }
            b_2.c(TAG, "loadFileData start load data");
            byte[] data = LocalConfigFile.get().loadData(true);
            if (data == null || data.length <= 0) {
                setIsLoadSuccess(false);
                hasLoad.set(true);
                MMKVWriteReadRecord.reportLoadData(MMKV_MANGO_CONFIG_KV, false, "local config no data", isRead, true);
                return;
            }
            Map<String, FullValue> cacheMap = MUtils.toMap(data);
            if (cacheMap.isEmpty()) {
                setIsLoadSuccess(false);
                hasLoad.set(true);
                MMKVWriteReadRecord.reportLoadData(MMKV_MANGO_CONFIG_KV, false, "parse local config empty", isRead, false);
                return;
            }
            MMKVWriteReadRecord.reportLoadData(MMKV_MANGO_CONFIG_KV, true, "", isRead, false);
            // The replacement happens with the flag false under its monitor, so getCache readers
            // that see false wait for the new map.
            synchronized (mHasInitCache) {
                mHasInitCache.set(false);
                cacheNew = new ConcurrentHashMap<>(cacheMap);
                mHasInitCache.set(true);
            }
            b_2.c(TAG, "loadFileData cache size: " + cacheNew.size());
            setIsLoadSuccess(true);
            hasLoad.set(true);
        }
        b_2.c(TAG, "loadFileData end load data");
    }

    private void setIsLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }

    /**
     * When the titan switch is open or this is not the main process, compares the shared update
     * time with the last one seen. A change not made by this process clears the cache, and also
     * resets hasLoad when checked mode is open, so values are read again. For example, if "A" was
     * seen and "B" is stored, the cache is cleared; if replace set isCurrentProcessUpdate, only
     * that flag is reset. The seen time is updated in every case.
     */
    private FullValue getNewFromKvMap(String key) {
        boolean isOpen = GrayUtils.openMMKVErrorBottom();
        if (ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch() || !MUtils.isMainProcess()) {
            String updateTime = Initializer.getMangoKv().get("updateConfigTime", "");
            synchronized (updateConfigTimeObj) {
                if (isCurrentProcessUpdate || TextUtils.equals(updateTime, lastUpdateConfigTime)) {
                    isCurrentProcessUpdate = false;
                } else {
                    b_2.c(TAG, "getFromKvMap clear key: " + key);
                    clearDataResetFlag(isOpen);
                }
                lastUpdateConfigTime = updateTime;
            }
        }
        // A cache miss falls through to the store, which fills the cache on a successful parse.
        FullValue fullValue = (FullValue) SafeCalls.get(getCache(), key);
        if (fullValue == null) {
            return getNewFromKv(key);
        }
        return fullValue;
    }

    private boolean isMMKVError() {
        return MMKVFileErrorHelper.getInstance().isErrorFile(MMKV_MANGO_CONFIG_KV);
    }

    private void clearDataResetFlag(boolean isOpen) {
        getCache().clear();
        setLoadStatus(isOpen);
    }

    /**
     * Resets hasLoad only in checked mode, where errored reads depend on the local file load.
     */
    private void setLoadStatus(boolean isOpen) {
        if (!isOpen) {
            return;
        }
        synchronized (hasLoad) {
            hasLoad.set(false);
        }
    }

    /**
     * Returns without locking while the flag is true. When it is false, it waits for
     * mHasInitCache's monitor, so a replacement in progress finishes before the map is returned.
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

    private ConcurrentHashMap<String, FullValue> getPresetCache() {
        if (mHasInitCache.get()) {
            return presetCache;
        } else {
            synchronized (mHasInitCache) {
                return presetCache;
            }
        }
    }

    /**
     * Returns at once when no async save is pending. Otherwise the main thread waits at most 5
     * seconds and other threads wait with no limit; after a timeout or an exception, the store is
     * returned anyway.
     */
    private IMangoMmkv getKv() {
        if (mHasInitKv.get()) {
            return kvNew.get();
        }

        try {
            if (MUtils.isMainThread()) {
                latch.await(5, TimeUnit.SECONDS);
            } else {
                latch.await();
            }
        } catch (Exception e) {
            b_2.e(TAG, "getKv exception: ", e);
            MReporter.report(ErrorCode.GetConfigKVFailed.code, "getKv exception");
        }
        return kvNew.get();
    }

    /**
     * Reads and decodes one value. In unchecked mode it uses a plain get; in checked mode with no
     * recorded error it uses a coded decode. Once an error is recorded or detected, it skips the
     * store data and answers from the cache filled by the local file load.
     */
    private FullValue getNewFromKv(String key) {
        boolean isError = isMMKVError();
        String data = null;
        boolean isRead = false;
        boolean isOpen = GrayUtils.openMMKVErrorBottom();
        if (!isOpen) {
            data = getKv().get(key, null);
        } else if (!isError) {
            MMKVDataWithCode mmkvDataWithCode = getKv().decodeStringWithCode(key, null);
            // A failed checked read marks the store as errored and sets isRead, so this call goes
            // straight to the local file.
            if (!mmkvDataWithCode.isPutDataState()) {
                b_2.e(TAG, "getNewFromKv failed key: " + key + " code: " + mmkvDataWithCode.getCode());
                MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_MANGO_CONFIG_KV, 4);
                isError = true;
                isRead = true;
            } else {
                MMKVWriteReadRecord.updateReadRecord(MMKV_MANGO_CONFIG_KV, true, false, false);
            }
            data = (String) mmkvDataWithCode.getResponseData();
        }

        if (isError) {
            synchronized (hasLoad) {
                MMKVWriteReadRecord.updateReadRecord(MMKV_MANGO_CONFIG_KV, false, hasLoad.get(), isLoadSuccess);
            }
            loadFileData(isRead);
            FullValue fullValue = (FullValue) SafeCalls.get(getCache(), key);
            b_2.b(TAG, "getNewFromKv  isMMKVError data: " + fullValue + "  key: " + key);
            return fullValue;
        }
        FullValue fullValue;
        try {
            // An absent or empty value returns null and is not cached, so the next call reads the
            // store again.
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            final long start = SystemClock.elapsedRealtime();
            fullValue = GsonUtil.fromJson(data, FullValue.class);
            if (!getFirstKv.get()) {
                Util.printStartupCost("parse_first_config_json_" + key, start);
                getFirstKv.set(true);
            }
            // Parsed values are cached so later reads skip the store; a parse failure returns
            // null.
            if (fullValue != null) {
                getCache().put(key, fullValue);
            }
            return fullValue;
        } catch (Throwable throwable) {
            b_2.e(TAG, "getFromKv fail. key: " + key + " : " + data);
            return null;
        }
    }

    /**
     * Collects the old values from the store before the new map replaces cacheNew. It then saves
     * the new map and sets isCurrentProcessUpdate, so this process's next read keeps the cache. It
     * returns the changes computed from the old and new maps.
     */
    @Override
    public Map<String, String> replace(byte[] latest) {
        Map<String, FullValue> oldCacheMap = getAllConfigs();
        Map<String, FullValue> newCacheMap = MUtils.toMap(latest);
        synchronized (mHasInitCache) {
            mHasInitCache.set(false);
            cacheNew = new ConcurrentHashMap<>(newCacheMap);
            mHasInitCache.set(true);
        }
        saveToKv(newCacheMap, false, false);
        isCurrentProcessUpdate = true;
        return MUtils.calculateChangedConfig(oldCacheMap, newCacheMap);
    }

    /**
     * Builds a map of every key in the store decoded through getNewFromKv, skipping keys whose
     * value is missing or fails to parse. A null key array gives an empty map.
     */
    private Map<String, FullValue> getAllConfigs() {
        Map<String, FullValue> newGetAllMap = new HashMap<>();
        final String[] allKeys = getKv().getAllKeys();
        if (allKeys == null) {
            return newGetAllMap;
        }
        for (String key : allKeys) {
            FullValue value = getNewFromKv(key);
            if (value != null) {
                SafeCalls.put(newGetAllMap, key, value);
            } else {
                b_2.e(TAG, "#getAllConfigs. Find invalid config. key: %s; value: null", key);
            }
        }
        return newGetAllMap;
    }

    /**
     * Clears the cache, resets the file-load flag in checked mode, and empties the store; it
     * always returns true.
     */
    @Override
    public boolean clear() {
        boolean isOpen = GrayUtils.openMMKVErrorBottom();
        clearDataResetFlag(isOpen);
        getKv().clear();
        return true;
    }

    @Override
    public boolean ableToSaveLocal() {
        return MUtils.isMainProcess() || MUtils.isTitanProcess();
    }

    /**
     * Non-main processes drop their cache, so later reads decode values from the store again.
     */
    @Override
    public void configUpdated() {
        if (!MUtils.isMainProcess()) {
            getCache().clear();
        }
    }

    /**
     * Submits a runnable that repairs the store from the local file when the last save did not
     * record success. With the titan switch on, it tries the process lock without waiting and
     * reports and stops if the lock is not valid. cacheNew is replaced with the file data before
     * the emptiness check. A rewrite runs only when the store has fewer keys than the file; for
     * example, 200 file entries against 150 stored keys triggers saveToKv as a cold-start check.
     */
    @Override
    public void checkMMKVConfigCompleteness() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch()) {
                    fileLockHelper.createProcessLockNotWait();
                    if (!fileLockHelper.isLockValid()) {
                        b_2.c(TAG, "fileLock is not valid");
                        coldStartCheckNoUpdateReport(true);
                        return;
                    }
                }
                String saveFlag = Initializer.getMangoKv().get("save_config_status", SAVE_STATUS_SUCCESS);
                if (SafeCalls.equals(SAVE_STATUS_SUCCESS, saveFlag)) {
                    b_2.d(TAG, "checkMMKVConfigCompleteness has success");
                    fileLockHelper.releaseLock();
                    return;
                }
                byte[] data = LocalConfigFile.get().loadData(true);
                Map<String, FullValue> dataMap = MUtils.toMap(data);
                synchronized (mHasInitCache) {
                    mHasInitCache.set(false);
                    cacheNew = new ConcurrentHashMap<>(dataMap);
                    mHasInitCache.set(true);
                }
                if (dataMap == null || dataMap.isEmpty()) {
                    fileLockHelper.releaseLock();
                    return;
                }
                int dataSize = SafeCalls.size(dataMap);
                String[] allKeys = kvInstance.getAllKeys();
                b_2.c(TAG, "checkMMKVConfigCompleteness localDataMap length: " + dataSize);
                if (allKeys != null) {
                    b_2.c(TAG, "checkMMKVConfigCompleteness  kv length: " + allKeys.length);
                }
                if (allKeys == null || ((allKeys.length) < dataSize)) {
                    saveToKv(dataMap, false, true);
                }
                fileLockHelper.releaseLock();
            }
        };
        s.c().c(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness", runnable);
    }

    /**
     * Setting true makes later cold-start completeness checks skip the rewrite.
     */
    @Override
    public void setCacheUpdateStatus(boolean status) {
        hasUpdateSuccess.set(status);
    }

    /**
     * Reports mIsSavedConfig, read here without taking mSaveConfigLock.
     */
    @Override
    public boolean getIsUpdatingDuringProcess() {
        return mIsSavedConfig;
    }

    @Override
    public Object getSaveFlagLock() {
        return mSaveConfigLock;
    }
}
