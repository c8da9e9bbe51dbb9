/*
 * Keeps one set of string configuration values in a key-value store supplied by the subclass,
 * mirrors them in an AES-encrypted local file, and serves parsed values from an in-memory cache.
 * respondMigrateHandle writes a fetched response (full or incremental) into the store and the
 * file, refreshes the cache when switchConfig reports a change, and writes a save timestamp under
 * updateTimeKey. getAbValue compares that timestamp with cacheUpdateTime to decide when to drop
 * the cache. It then reads from the store, or, in file mode or after a failed read, loads the file
 * once into fileDataMap and the cache. Loading the file also schedules a background full resync of
 * the store, guarded by a process lock and the stored update time.
 */
package com.valdanor.pinduoduo.arch.config.internal.store2;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.holder.ValueHolder;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfo;
import com.valdanor.pinduoduo.arch.config.internal.localfile.LocalInfoUtil;
import com.valdanor.pinduoduo.arch.config.internal.f.ReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.ReportConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.get;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.put;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.size;

/**
 * 配置存储基类：以 MMKV 为主，本地加密文件兜底
 */
public abstract class BaseStore<T> {
    /**
     * Never assigned here, so it stays false unless a subclass sets it; it is passed to logs and
     * reports and is used when picking the local file key.
     */
    protected boolean abMode;
    /**
     * Only isChanged() is used, to decide whether a save also refreshes valueCache. It must be set
     * before respondMigrateHandle reaches that step; otherwise the exception is caught there and
     * reported as a save error.
     */
    protected ValueHolder switchConfig;
    /**
     * Supplies the process lock held around fullUpdateStoreMMKV, so it must be set before any save
     * or file load runs.
     */
    protected FileLockHelper loadTracer;
    /**
     * Held while the save timestamp is written under updateTimeKey.
     */
    public final Object saveLock = new Object();
    /**
     * 是否正在把数据保存到mmkv
     */
    protected boolean migrating;
    /**
     * Guards every change of migrating.
     */
    protected final Object migrateLock = new Object();
    /**
     * Parsed value per key. It is concurrent because getAbValue callers, the background
     * processAllKeys task and the save path all write to it.
     */
    private final Map<String, Supplier<T>> valueCache = new ConcurrentHashMap<>();
    /**
     * Set once a file load has been attempted, even a failed one. It is also the monitor for
     * loading and for cache updates after a save. getAbValue resets it when the save timestamp
     * changes, so the file can be loaded again.
     */
    private final AtomicBoolean loadStarted = new AtomicBoolean();
    /**
     * True only after processAllKeys has parsed every file entry; it is passed to
     * reportReadResult.
     */
    private boolean dataReady;
    /**
     * Last parsed file content, used by getAbValue as a direct fallback lookup. Each load replaces
     * it, and it can become null if parsing yields null.
     */
    private Map<String, String> fileDataMap = new HashMap<>();
    /**
     * Save timestamp the cache was built against. It is empty until getAbValue first copies the
     * stored value.
     */
    protected String cacheUpdateTime = "";
    /**
     * Key in ConfigInitializer storage that holds the millisecond time of the last save.
     */
    protected String updateTimeKey;
    /**
     * Key set to true in ConfigInitializer storage at the start of every save.
     */
    protected String stateKey;
    /**
     * Created by the abstract createKvStore during construction. At that point the subclass
     * constructor body has not run yet, so subclass fields still hold their defaults.
     */
    private Supplier<ConfigStore> kvStore;
    /**
     * True while a full resync is writing; the background resync in asyncUpdateMMKV returns early
     * when it sees this set.
     */
    private boolean fullUpdating = false;

    public BaseStore() {
        if (kvStore == null) {
            kvStore = createKvStore();
        }
    }

    /**
     * 进行内存缓存
     */
    private void saveDataToCache(Map<String, String> dataMap, Set<String> deleteKey, boolean isIncremental) {
        // An incremental update first drops the deleted keys, then re-parses every entry in
        // dataMap. A full update only overwrites or adds entries: with cache {a, b} and a full
        // response {a}, b stays cached.
        if (isIncremental) {
            for (String key : deleteKey) {
                if (TextUtils.isEmpty(key)) {
                    Logger.w("PinRC.BaseStore", "[saveDataToCache] dataMap key is empty");
                    continue;
                }
                valueCache.remove(key);
            }
            fillValueCache(dataMap, valueCache);
            Logger.i("PinRC.BaseStore", "[saveDataToCache] Increment update cache, mValueCacheMap size: %s", size(valueCache));
        } else {
            fillValueCache(dataMap, valueCache);
            Logger.i("PinRC.BaseStore", "[saveDataToCache] full update cache, mValueCacheMap size: %s", size(valueCache));
        }
    }

    /**
     * Overwrites one cache entry per non-empty key. Values go to createValue as they are,
     * including empty ones, unlike processAllKeys, which skips empty values.
     */
    private void fillValueCache(Map<String, String> dataMap, Map<String, Supplier<T>> fillMap) {
        for (String key : dataMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger.w("PinRC.BaseStore", "[parseStringMap] dataMap key is empty");
                continue;
            }
            put(fillMap, key, createValue(key, (String) get(dataMap, key)));
        }
    }

    private boolean isEmptyMap(Map<String, String> dataMap) {
        return dataMap == null || dataMap.isEmpty();
    }

    /**
     * Returns null when the file is absent or cannot be decrypted. It may return null or an empty
     * map when the JSON does not parse. logLoadInfo runs only when the gray report flag is on.
     */
    private Map<String, String> loadOldData() {
        String rawData = loadLocalFile();
        boolean needReportLocalFile = ReportConfig.isGrayReportLocalFileEmpty();
        if (TextUtils.isEmpty(rawData)) {
            if (needReportLocalFile) {
                logLoadInfo("update load local data empty");
            }
            return null;
        }
        Map<String, String> oldData = (Map<String, String>) GsonUtil2.fromJsonType(rawData, new TypeToken<Map<String, String>>() {
        }.getType());
        if (oldData == null || oldData.isEmpty()) {
            if (needReportLocalFile) {
                logLoadInfo("parse load old data empty");
            }
        }
        return oldData;
    }

    /**
     * 全量存文件，增量更新合并后也按全量存
     */
    private void fullSaveFile(Map<String, String> dataMap, String configKey) {
        // Writes the whole map as one JSON document, even after an incremental merge. Nothing is
        // written when serialization yields empty text, and an IOException is passed to
        // reportSaveError.
        String rawData = GsonUtil2.toJson(dataMap);
        if (TextUtils.isEmpty(rawData)) {
            Logger.w("PinRC.BaseStore", "[fullSaveFile] rawData is empty");
            return;
        }
        try {
            LocalInfoUtil.upgradeData(abMode ? "" : "", rawData.getBytes(), configKey);
            Storage.deleteFile(getDataDir(), "");
            LocalInfoUtil.deleteUselessFiles();
            Logger.i("PinRC.BaseStore", "[fullSaveFile] use new file, is ab file: %s", abMode);
        } catch (IOException e) {
            reportSaveError(e.getMessage());
            Logger.e("PinRC.BaseStore", "[fullSaveFile] saveFile full update exception: ", e);
        }
    }

    /**
     * Compares the number of keys in the store with the response size. If they are equal, or the
     * store returns no key array, onSizeMatched runs. Otherwise error code 0 is reported and both
     * counts go to two report ids. Example: 120 stored keys against 118 in the response triggers
     * the mismatch report. A response entry with an empty value is never written, so it can cause
     * a mismatch on its own.
     */
    private void checkStoreStatus(Map<String, String> dataMap, boolean isAb) {
        String[] mmkvKey = kvStore.get().getAllKeys();
        if (mmkvKey == null || mmkvKey.length == size(dataMap)) {
            onSizeMatched();
        } else {
            Logger.i("PinRC.BaseStore", "[checkStoreStatus] mmkv size: %s, response size: %s", mmkvKey.length, size(dataMap));
            reportErrorCode(0);
            HashMap<String, String> reportData = new HashMap<>();
            put(reportData, "", "" + mmkvKey.length);
            put(reportData, "ab_response_size", "" + size(dataMap));
            HashMap<String, String> reportTag = new HashMap<>();
            put(reportTag, "type", "save_failed_ab_report");
            put(reportTag, "", "" + isAb);
            put(reportTag, "is_retry", "false");
            ReportUtils.immediatelyReport(11096L, reportTag, reportData, null);
            ReportUtils.immediatelyReport(91576L, reportTag, reportData, null);
        }
    }

    /**
     * 全量同步到mmkv，返回有变动的key；本地已有更新的数据时放弃本次同步
     */
    private synchronized Set<String> fullUpdateStoreMMKV(Map<String, String> mmkvMap, boolean isCreate, long updateTime) {
        // The save path waits for the process lock. The background resync uses the non-waiting
        // variant, and the result of the call is not checked here.
        if (isCreate) {// 等待进程锁
            loadTracer.createProcessLock();
        } else {// 不等待进程锁
            loadTracer.createProcessLockNotWait();
        }
        // updateTime is the local update time read before the file was loaded. Example: the load
        // read 100, then another save moved the stored time to 250. The resync then releases the
        // lock and returns null instead of overwriting newer data.
        if (!isCreate) {//updateTime 是更新开始时间，targetUpdateTime就是最新时间
            //如果被其他地方更新过则取消本次更新
            long targetUpdateTime = getLocalUpdateTime();//本地存储的时间
            if (targetUpdateTime > updateTime) {
                loadTracer.releaseLock();
                return null;
            }
        }
        fullUpdating = true;
        String[] localKeys = kvStore.get().getAllKeys();
        int removeMMKVKeyNum = 0;
        Set<String> updateKeySet = new HashSet<>();
        // Every stored key missing from the new map is removed and counted as changed.
        if (localKeys != null) {
            Logger.i("PinRC.BaseStore", "[fullUpdateStoreMMKV] mmkv key size: %s, responseMap size: %s", localKeys.length, size(mmkvMap));
            for (String key : localKeys) {
                if (key != null && !mmkvMap.containsKey(key)) {//直接删除，从本地mmkv把key移除
                    kvStore.get().remove(key);//removekey
                    updateKeySet.add(key);
                    removeMMKVKeyNum += 1;//被删除的数量
                }
            }
        }
        Logger.i("PinRC.BaseStore", "[fullUpdateStoreMMKV] remove mmkv key num: %s, isAb: %s, isNetUpdate: %s", removeMMKVKeyNum, abMode, isCreate);
        int writeKVNum = 0;
        Set<String> writeCodes = new HashSet<>();
        // An entry is written only when its value differs from the stored one. Entries with an
        // empty key or value are skipped, so a previously stored value for that key survives.
        for (Map.Entry<String, String> entry : mmkvMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {//如果新拉取的值是空的，那么历史数还是有的
                continue;
            }
            //key && value 都不为null，且已经是最新值 不进行更新
            if (!TextUtils.equals(value, kvStore.get().getString(key, null))) {
                int writeCode = writeKeyValue(key, value);
                if (writeCode != 0) {
                    writeCodes.add(String.valueOf(writeCode));
                }
                updateKeySet.add(key);
                writeKVNum += 1;//更新的数量
            }
        }
        // Receives only the distinct non-zero failure codes.
        reportWriteCodes(writeCodes);
        Logger.i("PinRC.BaseStore", "[fullUpdateStoreMMKV] writeKvNum: %s", writeKVNum);
        fullUpdating = false;
        loadTracer.releaseLock();
        // Holds the removed keys plus the written keys; unchanged keys are left out.
        return updateKeySet;
    }

    /**
     * Returns 0 on success. Otherwise it reports error code 4 and returns the failure level from
     * writeMMKV.
     */
    private int writeKeyValue(String key, String value) {
        int writeCode = writeMMKV(key, value, false);
        if (writeCode == 0) {
            return 0;
        } else {
            reportErrorCode(4);
        }
        return writeCode;
    }

    /**
     * Treats the ValueBox returned by getValue(key, value) as the write outcome, where flag true
     * means success. After a first failure it retries exactly once with retry=true and returns
     * that attempt's level. Each attempt is passed to reportWriteResult.
     */
    private int writeMMKV(String key, String value, boolean retry) {
        ValueBox saveResult = kvStore.get().getValue(key, value);
        reportWriteResult(saveResult, retry);
        if (saveResult.isFlag()) {
            return 0;
        } else {
            Logger.i("PinRC.BaseStore", "[writeMMKV] key: %s is not success, code: %s, isRetry: %s", key, saveResult.getLevel(), retry);
            if (!retry) {
                return writeMMKV(key, value, true);
            }
        }
        return saveResult.getLevel();
    }

    /**
     * 从文件加载到内存
     */
    private void loadDataToCache(String defaultKey, boolean isCreate) {
        // The unlocked check keeps loaded reads cheap; the check under the lock stops two threads
        // from loading at the same time.
        if (loadStarted.get()) return;
        synchronized (loadStarted) {
            if (loadStarted.get()) return;
            Logger.i("PinRC.BaseStore", "[loadDataToCache] start load data");
            long startTimstamp = System.currentTimeMillis();
            long startCpuTime = SystemClock.currentThreadTimeMillis();
            // Read before the file so the later resync can detect a save that lands after this
            // point.
            long tmpCacheUpdateTime = getLocalUpdateTime();
            String dataStr = loadLocalFile();
            // An empty file still marks loading as started, so later misses do not retry until the
            // save timestamp changes.
            if (TextUtils.isEmpty(dataStr)) {
                reportLoadResult(false, "local data empty", isCreate, true, startTimstamp, startCpuTime);
                loadStarted.set(true);
                setDataReady(false);
                Logger.w("PinRC.BaseStore", "[loadDataToCache] dataStr is empty");
                return;
            }
            Logger.i("PinRC.BaseStore", "[loadDataToCache] get dataStr from file");
            loadFileCache(defaultKey, dataStr, isCreate, tmpCacheUpdateTime, startTimstamp, startCpuTime);
            loadStarted.set(true);
        }
        Logger.i("PinRC.BaseStore", "[loadDataToCache] end load data");
    }

    /**
     * Runs inside the loadStarted lock. The requested key is parsed right away so the caller finds
     * it, while all other keys are parsed on a compute thread.
     */
    private void loadFileCache(String defaultKey, String dataStr, boolean isCreate, long tmpCacheUpdateTime, long startTimstamp, long startCpuTime) {
        fileDataMap = (Map<String, String>) GsonUtil2.fromJsonType(dataStr, new TypeToken<Map<String, String>>() {
        }.getType());
        if (fileDataMap == null || fileDataMap.isEmpty()) {
            Logger.w("PinRC.BaseStore", "[loadFileCache] fileDataMap is empty");
            setDataReady(false);
            reportLoadResult(false, "parse local data empty", isCreate, false, startTimstamp, startCpuTime);//上报失败
            return;
        }
        // Starts the store resync with the pre-load timestamp, so the resync drops out if a newer
        // save happened meanwhile.
        asyncUpdateMMKV(fileDataMap, tmpCacheUpdateTime);
        String value = (String) get(fileDataMap, defaultKey);
        if (!TextUtils.isEmpty(value)) {
            Supplier<T> configCache = createValue(defaultKey, value);
            put(valueCache, defaultKey, configCache);
        }
        // dataReady stays false until this task has parsed every entry.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "", new Runnable() {
            @Override
            public void run() {
                Logger.i("PinRC.BaseStore", "[loadFileCache] begin processAllKeys");
                processAllKeys(fileDataMap, isCreate, startTimstamp, startCpuTime);
                Logger.i("PinRC.BaseStore", "[loadFileCache] end processAllKeys");
            }
        });
    }

    /**
     * Skips empty keys and values, overwrites existing cache entries, then marks the data ready
     * and reports a successful load.
     */
    private void processAllKeys(Map<String, String> fileDataMap, boolean isCreate, long startTimstamp, long startCpuTime) {
        for (String key : fileDataMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger.w("PinRC.BaseStore", "[processAllKeys] key is empty");
                continue;
            }
            String value = (String) get(fileDataMap, key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            Supplier<T> configCache = createValue(key, value);
            put(valueCache, key, configCache);
        }
        setDataReady(true);
        reportLoadResult(true, "", isCreate, false, startTimstamp, startCpuTime);
    }

    private void setDataReady(boolean value) {
        dataReady = value;
    }

    /**
     * Runs on an IO thread. It skips the work if a full resync is already running.
     * checkStoreStatus still runs when the resync returns null because the data was stale.
     */
    private void asyncUpdateMMKV(final Map<String, String> fileDataMap, final long tmpCacheUpdateTime) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "", new Runnable() {
            @Override
            public void run() {
                if (fullUpdating) {
                    Logger.w("PinRC.BaseStore", "[asyncUpdateMMKV] stop");
                    return;
                }
                fullUpdateStoreMMKV(fileDataMap, false, tmpCacheUpdateTime);
                checkStoreStatus(fileDataMap, abMode);
            }
        });
    }

    /**
     * Reads a LocalInfo JSON entry from the base-support store that names the file path and key.
     * It builds an AES key from the key text's bytes in the platform charset, then reads and
     * decrypts the file. If decryption fails, both the file and its entry are deleted, so later
     * loads return null at once. Missing info or path returns null. Any exception is reported as
     * LoadDataError and also returns null.
     */
    private String loadLocalFile() {
        try {
            ConfigStore internalStore = (ConfigStore) RemoteConfig.getProvider().getConfigStore("base-support", true).get();
            String configKey = abMode ? "" : "";
            LocalInfo fileInfo = GsonUtil2.fromJsonClass(internalStore.getString(configKey, ""), LocalInfo.class);
            if (fileInfo != null) {
                String filePath = fileInfo.filePathName;
                String pass = fileInfo.secretKey;
                byte[] keyBytes = pass.getBytes();
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
                if (filePath != null) {
                    File file = new File(filePath);
                    byte[] fileData = ConfigUtils.readFileBytes(file);
                    Logger.i("PinRC.BaseStore", "[loadLocalFile] load new data size: %s", fileData.length);
                    byte[] dataBlock = ConfigUtils.decryptAesWithIv(fileData, secretKeySpec);
                    if (dataBlock == null) {
                        Logger.e("PinRC.BaseStore", "[loadLocalFile] decrypt failed, delete file");
                        Storage.delete(file, "");
                        internalStore.remove(configKey);
                        return null;
                    }
                    // Decoded with the platform default charset into the JSON text that callers
                    // parse.
                    return new String(dataBlock);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportCodeWithMsg(FailureType.LoadDataError.code,
                    NullSafeOps.safeExceptionMessage(e), abMode ? "" : "exp");
            Logger.e("PinRC.BaseStore", "[loadLocalFile] exception: ", e);
        }
        return null;
    }

    /**
     * Synchronized on the instance, so saves run one at a time. Returns the store supplier and the
     * changed keys. If an exception occurs, the set can be empty or partial.
     */
    public synchronized Pair<Supplier<ConfigStore>, Set<String>> respondMigrateHandle(boolean isAb, Map<String, String> dataMap, Set<String> oldData, boolean isIncrement, String defaultKey) {
        Logger.i("PinRC.BaseStore", "[respondMigrateHandle] isAb: %s", isAb);
        if (kvStore == null) {
            kvStore = createKvStore();
        }
        Set<String> updateKeySet = new HashSet<>();
        try {
            // Other code can read this flag to see that a save is in progress.
            synchronized (migrateLock) {
                migrating = true;
            }
            Logger.i("PinRC.BaseStore", "[respondMigrateHandle] isIncrement: %s, mValueCacheMapSize: %s", isIncrement, valueCache.size());
            ConfigInitializer.getInstance().putBoolean(stateKey, true);
            ReportUpdate.reportSaveStart(isAb);
            // In incremental mode, oldData holds keys to delete. Example: file {a:1, b:2}, oldData
            // {b}, dataMap {c:3}. The store removes b and writes c, and the file is saved as {a:1,
            // c:3}. Unlike full mode, every non-empty key in dataMap is counted as changed, even
            // when its value is unchanged.
            if (isIncrement) {
                Map<String, String> localData = loadOldData();
                boolean isLocalDataEmpty = isEmptyMap(localData);
                for (String deleteKey : oldData) {
                    kvStore.get().remove(deleteKey);
                    if (!isLocalDataEmpty) {
                        localData.remove(deleteKey);
                    }
                    updateKeySet.add(deleteKey); //保存，我都更新了，等会就要处理
                }
                //增量更新的，需要批量保存新实验
                Set<String> writeCodes = new HashSet<>();
                for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                    if (entry == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    updateKeySet.add(entry.getKey());//保存所有更新的key
                    int writeKVCode = writeKeyValue(entry.getKey(), entry.getValue());
                    if (writeKVCode != 0) {
                        writeCodes.add(String.valueOf(writeKVCode));
                    }
                    if (!isLocalDataEmpty) {
                        localData.put(entry.getKey(), entry.getValue());//合并本次的更新
                    }
                }
                reportWriteCodes(writeCodes);
                // With no existing file data there is no full set to merge into, so the patch is
                // not written to the file.
                if (!isLocalDataEmpty) {//如果磁盘中没有数据就不再更新一次本地的全量数据了
                    fullSaveFile(localData, defaultKey);//local全量存
                }
            } else {//全量更新
                // Passing true waits for the process lock and skips the stale-time check, so the
                // returned set is not null here.
                long startSaveTime = System.currentTimeMillis();
                updateKeySet = fullUpdateStoreMMKV(dataMap, true, getLocalUpdateTime());
                fullSaveFile(dataMap, defaultKey);
                long costTime = System.currentTimeMillis() - startSaveTime;
                Logger.i("PinRC.BaseStore", "[respondMigrateHandle] cost time: %s", costTime);
            }
            // Under the loadStarted lock so the cache update does not interleave with a file load.
            // Without a change signal, the new timestamp below clears the cache on the next read
            // instead.
            if (switchConfig.isChanged()) {
                synchronized (loadStarted) {//保存拉取的数据到mValueCacheMap		处理内存缓存
                    saveDataToCache(dataMap, oldData, isIncrement);
                }
            }
        } catch (Throwable exception) {
            Logger.e("PinRC.BaseStore", "[respondMigrateHandle] exception", exception);
            HashMap<String, String> reportData = new HashMap<>();
            put(reportData, "report_error", NullSafeOps.safeThrowableMessage(exception));
            ReportUtils.immediatelyReport(10465L, null, reportData, null);
            ReportUpdate.reportUpdateFail(isAb, null, NullSafeOps.safeThrowableMessage(exception), "save_error", false);
        }
        // Only full responses get the size report and the store count check.
        if (!isIncrement) {
            HashMap<String, String> reportData = new HashMap<>();
            put(reportData, "ab_response_size", "" + size(dataMap));
            HashMap<String, String> reportTag = new HashMap<>();
            put(reportTag, "type", "save_ab_report");
            put(reportTag, "", "" + isAb);
            ReportUtils.immediatelyReport(11096L, reportTag, reportData, null);
            ReportUtils.immediatelyReport(91576L, reportTag, reportData, null);
            checkStoreStatus(dataMap, isAb);
        }
        // The next getAbValue sees a stored timestamp different from cacheUpdateTime. Example:
        // "100" against "250" clears the cache and resets loadStarted.
        synchronized (saveLock) {
            long savedMMKVUpdateTime = System.currentTimeMillis();
            Logger.i("PinRC.BaseStore", "[respondMigrateHandle] cacheUpdateTime: %s, saveMMKVUpdateTime: %s",
                    cacheUpdateTime, savedMMKVUpdateTime);
            ConfigInitializer.getInstance().putString(updateTimeKey, String.valueOf(savedMMKVUpdateTime));
        }
        // migrating is cleared only when RemoteConfig.isExperimentEnabled returns false for the id
        // chosen by isAb.
        synchronized (migrateLock) {
            //如果当前另外一个实验还没有结束，那么就不需要更新migrating为false,直到两个实验都结束;
            if (!RemoteConfig.isExperimentEnabled(isAb ? 1 : 3)) {
                migrating = false;
            }
        }
        Logger.i("PinRC.BaseStore", "[respondMigrateHandle] end, response map size: %s, mValueCacheMap size: %s, " +
                        "isAb: %s, isIncrement: %s",
                dataMap.entrySet().size(), size(valueCache), isAb, isIncrement);
        return new Pair<>(kvStore, updateKeySet);
    }

    /**
     * Lookup order: cache, then store, then file data. Returns null when there is no store, no
     * value, or an exception occurs.
     */
    public Supplier<T> getAbValue(String key) {//ab或者b
        if (kvStore == null) {
            return null;
        }
        try {
            boolean useFileKvStore;
            boolean mmkvWriteFailed = false;
            String mmkvValue = null;
            String updateTime = ConfigInitializer.getInstance().getString(updateTimeKey, "");
            // A timestamp change means a save has happened since the cache was built. Clearing the
            // cache and resetting loadStarted forces values to be parsed again.
            if (!TextUtils.equals(cacheUpdateTime, updateTime)) {
                Logger.i("PinRC.BaseStore", "[getAbValue] isAB: %s, cacheUpdateTime: %s, mmkvUpdateTime: %s",
                        abMode, cacheUpdateTime, updateTime);
                //需要更新缓存
                cacheUpdateTime = updateTime;
                valueCache.clear();
                loadStarted.set(false);
            }
            Supplier<T> value = (Supplier<T>) get(valueCache, key);
            if (value != null) {
                return value;
            }
            // A failed store read falls through to the file path. mmkvWriteFailed is then passed
            // to loadDataToCache, which uses it only for reporting.
            useFileKvStore = isFileCacheMode();
            if (!useFileKvStore) {
                ValueBox getResult = kvStore.get().getValueOrNull(key, null);//读取实验
                if (!getResult.isFlag()) {//获取失败的话 这里直接认为读取不到
                    useFileKvStore = true;
                    mmkvWriteFailed = true;
                    Logger.e("PinRC.BaseStore", "[getAbValue] read mmkv failed, key: %s, code: %s", key, getResult.getLevel());
                    //这里负责上报
                    reportErrorCode(4);
                } else {
                    reportReadResult(true, false, false);
                    mmkvValue = (String) getResult.getPayload();
                }
            }
            // loadDataToCache loads at most once per timestamp. A load it starts caches this key
            // synchronously. If a load for another key already ran and processAllKeys is still
            // working, the value is taken straight from fileDataMap.
            if (useFileKvStore) {
                reportReadResult(false, loadStarted.get(), dataReady);
                loadDataToCache(key, mmkvWriteFailed);
                Supplier<T> defValue = (Supplier<T>) get(valueCache, key);
                if (defValue != null) {
                    Logger.i("PinRC.BaseStore", "[getAbValue] mmkv error, %s get value from map: %s", key, defValue.get());
                    return defValue;
                }
                if (fileDataMap != null) {
                    String valueStr = (String) get(fileDataMap, key);
                    if (!TextUtils.isEmpty(valueStr)) {
                        defValue = createValue(key, valueStr);
                        valueCache.put(key, defValue);
                        Logger.i("PinRC.BaseStore", "[getAbValue] mmkv error, %s get value from fileDataMap: %s", key, defValue.get());
                    }
                }
                return (Supplier<T>) get(valueCache, key);
            }
            // Empty or missing store values return null and are not cached.
            if (TextUtils.isEmpty(mmkvValue)) {
                return null;
            }
            //直接缓存
            synchronized (key) {
                // The check under the lock returns a value that a concurrent reader has already
                // cached, instead of building a second one.
                if (valueCache.containsKey(key)) {
                    return (Supplier<T>) get(valueCache, key);
                }
                Supplier<T> configCache = createValue(key, mmkvValue);
                valueCache.put(key, configCache);
                return configCache;
            }
        } catch (Throwable e) {
            Logger.e("PinRC.BaseStore", "[getAbValue] exception", e);
        }
        return null;
    }

    /**
     * Compared with the pre-load time to detect a newer save, and passed as updateTime on the save
     * path.
     */
    public abstract long getLocalUpdateTime();

    /**
     * Called from the constructor before subclass fields are initialized, and again later if the
     * field is null.
     */
    public abstract Supplier<ConfigStore> createKvStore();

    /**
     * Turns a raw stored string into the supplier that is cached and returned to readers.
     */
    public abstract Supplier<T> createValue(String key, String mmkvValue);

    public abstract void reportWriteResult(ValueBox saveResult, boolean retry);

    public abstract void reportReadResult(boolean isMMKV, boolean loadStarted,
                                          boolean dataReady);

    public abstract void reportWriteCodes(Set<String> writeCodes);

    public abstract void reportErrorCode(int current);

    public abstract void onSizeMatched();

    public abstract void logLoadInfo(String message);

    public abstract void reportLoadResult(boolean loadSuccess, String failMsg, boolean isAb, boolean isLocalDataEmpty, long startTimstamp, long startCpuTime);

    /**
     * When true, reads skip the store and go straight to the file data.
     */
    public abstract boolean isFileCacheMode();

    public abstract void reportSaveError(String msg);

    /**
     * True only when the resolved file exists and has non-zero length; a null file name gives
     * false.
     */
    public boolean hasDataFile() {
        String localFileName = LocalInfoUtil.getLocalFileName(abMode ? "" : "");
        if (localFileName == null) {
            return false;
        }
        File file = new File(localFileName);
        boolean hasData = NullSafeOps.safeFileExists(file) && file.length() != 0;
        Logger.i("PinRC.BaseStore", "[hasDataFile] check has data file: %s, isAB: %s", hasData, abMode);
        return hasData;
    }

    /**
     * Context.getDir creates this private app directory if it does not exist.
     */
    public File getDataDir() {
        return PddActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
    }
}
